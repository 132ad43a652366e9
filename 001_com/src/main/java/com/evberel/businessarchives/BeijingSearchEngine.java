/*
 * Looks up a company by its normalized name with two page requests: a search page, then the detail
 * page of the first result. Label cells on the detail page are matched against params, and each
 * value is taken from the cell beside it. The resulting field map gets a combined operating period
 * and an update date. It is saved through saveDB when it holds parsed data, and then returned. An
 * invalid name, an empty result, or a network error gives null.
 */
package com.evberel.businessarchives;

import com.evberel.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BeijingSearchEngine extends SearchEngine {

	private static Logger logger = Logger.getLogger(BeijingSearchEngine.class.getName());
	/**
	 * Maps the label text, including its full-width colon, to an output key. Several labels share
	 * one key so that different page layouts fill the same field; when both appear, the later cell
	 * overwrites the earlier.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	
	public BeijingSearchEngine(String companyName) {

		this.name = standardizedName(companyName);
		
		params.put("注册号：", "SN");
		params.put("企业类型：", "CompanyType");
		params.put("主体名称：", "CompanyName");
		params.put("名称：", "CompanyName");
		params.put("法定代表人/负责人：", "Header");
		params.put("经营者姓名：", "Header");
		params.put("成立日期：", "FoundedDate");
		params.put("发照日期：", "FoundedDate");
		params.put("注册资本：", "RegisteredCapital");
		params.put("经营期限自：", "OperatingPeriodStart");
		params.put("经营期限至：", "OperatingPeriodEnd");
		params.put("登记机关：", "RegistrationAuthority");
		params.put("地址/住所：", "Address");
		params.put("经营场所：", "Address");
		params.put("经营范围：", "BusinessScope");
		
	}
	
	
	@Override
	protected Map<String, Object> getCompanyByWeb() {
		if (!isValid(name)) {
			return null;
		}
		
		String url = null;
		
		try {
			// The name is URL-encoded as UTF-8; the fallback appends the trimmed name unencoded.
			url = "http://qyxy.baic.gov.cn/zhcx/zhcxAction!list.dhtml?op=cx&keyType=ent_name&keyValue=" + URLEncoder.encode(name.trim(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			url = "http://qyxy.baic.gov.cn/zhcx/zhcxAction!list.dhtml?op=cx&keyType=ent_name&keyValue=" + name.trim();
		}
				
		try {
			Document doc = Jsoup.connect(url)
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)")
					.timeout(10000).get();
			// Only the first link in the result table body is followed; any further matches are
			// ignored.
			Elements elements = doc.select("tbody[id=ec_table_body] tr td a");
			String detailUrl = null;
			if (elements != null && elements.size() >= 1) {
				detailUrl = elements.get(0).absUrl("href");
			}
			
			// With no result link, the method returns null before a second request or a save.
			if (detailUrl == null || detailUrl.trim().length() == 0) {
				return null;
			}
			
			doc = Jsoup.connect(detailUrl)
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)")
					.timeout(10000).get();
			// Label cells are those with class td01 inside tables with class table01.
			elements = doc.select("table[class=table01] td[class=td01]");
			
			if (elements == null) {
				return null;
			}
			
			Map<String, Object> info = new HashMap<String, Object>();
			for (Element e : elements) {
				String key = e.text().trim();
				// Labels must match a key exactly after trimming; anything else on the page is
				// skipped.
				if (!params.containsKey(key)) {
					continue;
				}

				String infoKey = params.get(key);
				
				// The value is the cell right after the label cell, with &nbsp; entities removed.
				info.put(infoKey, e.nextElementSibling().html().replace("&nbsp;", ""));
			}
			// Joins start and end with " - ", e.g. start A and end B give "A - B".
			info.put("OperatingPeriod", info.get("OperatingPeriodStart") + " - " + info.get("OperatingPeriodEnd"));
			
			info.put("UpdateDate", Util.date2Str(new Date()));
			
			// OperatingPeriod and UpdateDate alone make size 2, so only results with at least one
			// parsed field are stored.
			if (info.size() > 2) {
				saveDB(info);
			}			
			
			return info;
			
		} catch (IOException e) {
			logger.warn("get company from web failed", e);
		}
		
		return null;
	}
	
}
