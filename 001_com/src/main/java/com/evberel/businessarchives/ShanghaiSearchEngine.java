/*
 * Scrapes one company's registration record from the Shanghai registry in two POST requests: a
 * search by the standardized name, then a detail request for the first hit's id, sent with the
 * search response's cookies. Labels in the detail table are translated to SearchEngine keys
 * through params. The resulting map is stored with saveDB when it holds more than the timestamp.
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
 * 基于上海政府网站。http://www.sgs.gov.cn/lz/etpsInfo.do?method=doSearch 
 * 企业查询 
 */
public class ShanghaiSearchEngine extends SearchEngine {

	private static Logger logger = Logger.getLogger(ShanghaiSearchEngine.class.getName());
	
	/**
	 * Keys are exact label cell text, trailing colon included; cells with any other text are
	 * skipped.
	 */
	private Map<String, String> params = new HashMap<String, String>();	// 抓取的字段
	
	private static final String SUB_URL = "http://www.sgs.gov.cn/lz/etpsInfo.do?method=viewDetail";
	
	public ShanghaiSearchEngine(String name) {
		// Standardizing here means the search and any cache lookup use full-width parentheses.
		this.name = SearchEngine.standardizedName(name);
		params.put("名称:", CompanyName);
		params.put("注册号:", SN);
		params.put("法定代表人姓名:", Header);
		params.put("住所:", Address);
		params.put("注册资本:", RegisteredCapital);
		params.put("公司类型:", CompanyType);		
		params.put("成立日期:", FoundedDate);
		params.put("营业期限:", OperatingPeriod);
		params.put("登记机关:", RegistrationAuthority);
		params.put("企业状态:", AnnualinSpectionResult);		
		params.put("经营范围:", BusinessScope);	
	}
	
	@Override
	protected Map<String, Object> getCompanyByWeb() {
		
		Connection.Response res;
		try {
			res = Jsoup.connect(SEARCH_URL_SHANGHAI)
					.data("keyWords", name, "searchType", "1")
					.method(Connection.Method.POST)
					.userAgent(USER_AGENT)
					.timeout(10000)
					.execute();
			
			Document doc = res.parse();
			
			// Only the first link's onclick is used; with no links the method returns null.
			Elements links = doc.select("table[class=con] tr td a");
			List<String> detailsUrl = new ArrayList<String>();
			
			for (Element link:links) {
				detailsUrl.add(link.attr("onclick"));
			}

			if(detailsUrl.size() == 0)
				return null;
			
			// onclick="viewDetail('id')" 
			String tmp = detailsUrl.get(0);
			// Strips the 12-character prefix "viewDetail('" and the 2-character suffix "')". For
			// example, "viewDetail('987')" gives "987". A shorter attribute finds nothing.
			if (tmp.length() < 14)
				return null;
			String id = tmp.substring(12, tmp.length() - 2);
			
			// The search response's cookies are copied onto the detail request, which also sends
			// the search page as referrer.
			Map<String, String> cookies = res.cookies();
			
			Connection connection = Jsoup.connect(SUB_URL);
			for(Map.Entry<String, String> item:cookies.entrySet()){
				connection.cookie(item.getKey(), item.getValue());
			}
			
			Connection.Response detailRes = connection
					.referrer("http://www.sgs.gov.cn/lz/etpsInfo.do?method=doSearch")
					.data("etpsId", id)
					.method(Connection.Method.POST)
					.userAgent(USER_AGENT)
					.timeout(10000)
					.execute();
			
			doc = detailRes.parse();
			
			links = doc.select("table[class=list_boder] td[class=list_title_boeder]");
			
			Map<String, Object> info = new HashMap<String, Object>();
			for (Element link:links) {
				
				String key = link.text().trim();
				if(!params.containsKey(key))
					continue;
				
				// The value is the next sibling cell's HTML with &nbsp; entities removed; a
				// repeated label overwrites the earlier value.
				info.put(params.get(key), link.nextElementSibling().html().replace("&nbsp;", ""));				
			}
			
			info.put(UpdateDate, Util.date2Str(new Date()));
			
			// UpdateDate is always present, so size > 1 means at least one scraped field; a map
			// holding only the timestamp is returned but not saved.
			if(info.size() > 1)	// 至少包含了一个item之外的item才保存
				super.saveDB(info);
			
			return info;
			
		} catch (IOException e) {
			// Network failures, including the 10000 ms timeouts, arrive here as IOException and
			// end in null.
			logger.warn("get shanghai company info failed", e);
		}
		return null;
	}
	
}
