/*
 * Looks up one company's registration details in two requests: a search POST with the company
 * name, then a GET of the first result's detail page. On that page each right-aligned label cell
 * is matched against params, and the text of the cell after it becomes the value under the mapped
 * field key. OperatingPeriod and UpdateDate are then added, and the record is saved through the
 * inherited saveDB when anything was scraped. No search hit or a network failure yields null.
 */
package com.evberel.businessarchives;

import com.evberel.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 从武汉的工商网站抓取数据
 * 
 */
public class WuhanSearchEngine extends SearchEngine {
	private static Logger logger = Logger.getLogger(WuhanSearchEngine.class.getName());
	
	/**
	 * 武汉市工商网站的公司信息的字段对应表
	 */
	private Map<String, String> params = new HashMap<String, String>();
	
	/**
	 * @param companyName
	 */
	public WuhanSearchEngine(String companyName){
		this.name = standardizedName(companyName);
		
		// Keys must equal the trimmed label text exactly, including the full-width colon, or the
		// row is ignored; for example a label 注册号： fills SN.
		params.put("企业名称：", "CompanyName");
		params.put("企业类型：", "CompanyType");
		params.put("注册号：", "SN");
		params.put("注册资本：", "RegisteredCapital");
		params.put("法定代表人/负责人：", "Header");
		params.put("住所：", "Address");
		params.put("成立日期：", "FoundedDate");
		params.put("经营截至期限：", "OperatingPeriodEnd");
		params.put("登记机关：", "RegistrationAuthority");
		params.put("一般经营范围：", "BusinessScope");
	}
	
	@Override
	protected Map<String, Object> getCompanyByWeb(){
		try {
			// searchword lists the fields to search and ends with += followed by the name, while
			// searchword1 repeats the name on its own.
			Connection.Response res = Jsoup.connect("http://gssoso.whhd.gov.cn:8086/soso/search")
					.data("channelid", "20228", "chooseId", "10", "searchword", "企业名称/10,经营状态/1,注册号/1,负责人/1,一般经营范围/1,许可经营范围/1,登记机关/1,管辖工商所/1,住所/1+="+name, 
							"searchword1", name, "sortfield", "+经营状态ID,RELEVANCE,-注册资本", 
							"templet", "zhyw_search_qyinfo.jsp")
					.method(Connection.Method.POST)
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)").timeout(10000).execute();
			
			Document doc = res.parse();
			
			Elements links = doc.select("tr td a[class=right_list]");
			
			List<String> detailsUrl = new ArrayList<String>();
			for(Element item : links){
				// absUrl resolves each relative href against the search response URL, giving an
				// address that can be fetched directly.
				detailsUrl.add(item.absUrl("href"));
			}
			if(detailsUrl.size() == 0){
				return null;
			}
			// Only the first hit is fetched, even when several companies match.
			String url = detailsUrl.get(0);
			
			doc = Jsoup
					.connect(url)
					.userAgent(
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)")
					.timeout(10000).get();

			links = doc.select("table tr td div[align=right]");
			if(links == null){
				return null;
			}
			
			Map<String, Object> info = new HashMap<String, Object>();
			for(Element item : links){
				String key = item.text().trim();
				if(!params.containsKey(key)){
					continue;
				}
				// The value is the element after the label's parent: for <td><div
				// align=right>住所：</div></td><td>X</td>, Address becomes X.
				String value = item.parent().nextElementSibling().text();
				info.put(params.get(key), value);
			}
			//设置默认的经营期间，从FoundedDate到OperatingPeriodEnd
			info.put("OperatingPeriod", info.get("FoundedDate")+" - "+info.get("OperatingPeriodEnd"));

			info.put("UpdateDate", Util.date2Str(new java.util.Date()));
			//将解析的数据保存到我们系统中
			if(info.size() > 2){//2代表 OperatingPeriod, UpdateDate
				super.saveDB(info);
			}
			return info;
		} catch (IOException e) {
			logger.warn("get wuhan company info failed", e);
			return null;
		}
	}
}
