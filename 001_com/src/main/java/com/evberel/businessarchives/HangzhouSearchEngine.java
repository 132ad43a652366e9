/*
 * Scrapes one company record from SEARCH_URL_HANGZHOU. Names that fail isValid are rejected before
 * any request. The name is GB2312 encoded into the query, and each label cell in the result table
 * whose text is a key of params gives the HTML of the next cell as the value under the mapped
 * SearchEngine key. An UpdateDate stamp is always added. The record is saved only when it holds
 * more than that stamp, and a network failure is logged and yields null.
 */
package com.evberel.businessarchives;

import com.evberel.exception.CaptchaException;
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

/**
 * 基于92777工商注册网
 */
public class HangzhouSearchEngine extends SearchEngine {

	private static Logger logger = Logger.getLogger(HangzhouSearchEngine.class.getName());
	/**
	 * Maps the page's label texts, each ending in a colon, to SearchEngine keys; a cell matches
	 * only if its trimmed text equals one exactly.
	 */
	private Map<String, String> params = new HashMap<String, String>();	// 抓取的字段	
	
	public HangzhouSearchEngine(String name){
		this.name = SearchEngine.standardizedName(name);
		params.put("名称:", CompanyName);
		params.put("注册号:", SN);
		params.put("法定代表人姓名:", Header);
		params.put("住所:", Address);
		params.put("注册资本:", RegisteredCapital);
		params.put("企业状态:", AnnualinSpectionResult);		
		params.put("公司类型:", CompanyType);		
		params.put("成立日期:", FoundedDate);
		params.put("营业期限:", OperatingPeriod);
		params.put("登记机关:", RegistrationAuthority);
		params.put("经营范围:", BusinessScope);
	}

	
	@Override
	protected Map<String, Object> getCompanyByWeb() throws CaptchaException {
		
		if(!isValid(name))
			return null;
		
		String url = null;
		try {
			// http://www.92777.com/qiye/qiye_search_view.asp?qymc=abc
			// company name is gb2312 encoded
			url = new StringBuilder().append(SEARCH_URL_HANGZHOU).append(URLEncoder.encode(name.trim(), "gb2312")).toString();
		} catch (UnsupportedEncodingException e1) {
			// Falls back to the raw, unencoded name if the GB2312 charset is unavailable.
			url = new StringBuilder().append(SEARCH_URL_HANGZHOU).append(name.trim()).toString();
		}
		
		try {			
			Document doc = Jsoup.connect(url)
					.userAgent(USER_AGENT)
					.timeout(10000)
					.get();
			
			// jsoup returns an empty Elements rather than null when nothing matches, so a page
			// without the table still yields a map holding only UpdateDate.
			Elements links = doc.select("table[class=list_boder] td[class=list_title_boeder]");
			if(links == null)
				return null;
			
			Map<String, Object> info = new HashMap<String, Object>();

			for (Element link:links) {
				
				String key = link.text().trim();
				if(!params.containsKey(key))
					continue;
				
				// The value is the cell right after the label cell, with &nbsp; stripped. A label
				// with no following sibling would throw NullPointerException.
				info.put(params.get(key), link.nextElementSibling().html().replace("&nbsp;", ""));
			}
			
			info.put(UpdateDate, Util.date2Str(new Date()));
			
			// For example, a page with no matching labels gives a map of size 1 (just UpdateDate);
			// it is returned but not saved.
			if(info.size() > 1)	// 至少包含了一个item之外的item才保存
				saveDB(info);
			
			return info;
			
		} catch (IOException e) {
			logger.warn("get company from web failed", e);
		}
		
		return null;
	}
	
}
