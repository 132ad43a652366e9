/*
 * Looks up a company by its normalized name with a single page request and reads label cells whose
 * class starts with "P". Matched labels become keys of a field map, and each value is the adjacent
 * cell's HTML. The searched name is added as CompanyName when enough fields were parsed, an update
 * date is always added, and the map is saved only past a size threshold. An invalid name or a
 * network error gives null.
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

public class GuangdongSearchEngine extends SearchEngine {

	private static Logger logger = Logger.getLogger(GuangdongSearchEngine.class.getName());
	private Map<String, String> params = new HashMap<String, String>();
	
	
	public GuangdongSearchEngine(String companyName) {
		
		this.name = standardizedName(companyName);
		
		// These keys contain U+00A0 non-breaking spaces between characters; String.trim does not
		// remove them, so the cell text must contain them exactly to match.
		params.put("地\u00a0\u00a0\u00a0\u00a0址：", "Address");
		params.put("注\u00a0册\u00a0号：", "SN");
		params.put("登记机关：", "RegistrationAuthority");
		params.put("企业类型：", "CompanyType");
		params.put("法定代表人：", "Header");
		params.put("注册资本：", "RegisteredCapital");
		params.put("经营期限：", "OperatingPeriod");
		params.put("企业状态：", "AnnualinSpectionResult");
		params.put("成立日期：", "FoundedDate");
		params.put("经营范围：", "BusinessScope");
		
	}

	@Override
	protected Map<String, Object> getCompanyByWeb() throws CaptchaException {
		if (!isValid(name)) {
			return null;
		}
		
		String url = "";		
		
		try {
			// The name is encoded as GB2312; if that charset is unavailable, the trimmed name is
			// appended unencoded.
			url = "http://wsnj.gdgs.gov.cn/aiccps/SearchServlet?service=getEntityInfoByPage&corpName=" + URLEncoder.encode(name.trim(), "gb2312");
		} catch (UnsupportedEncodingException e1) {
			url = "http://wsnj.gdgs.gov.cn/aiccps/SearchServlet?service=getEntityInfoByPage&corpName=" + name.trim();
		}
		
		try {
			// The request sends an explicit Host header, a Referer pointing to the search form
			// page, and a browser user agent, with a 10-second timeout.
			Document doc = Jsoup.connect(url)
					.header("Host", "wsnj.gdgs.gov.cn")
					.referrer("http://wsnj.gdgs.gov.cn/aiccps/jsp/pub/searchBase.jsp")
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)")
					.timeout(10000).get();
			
			Elements elements = doc.select("table td[class^=P]");
			if (elements == null) {
				return null;
			}
			
			Map<String, Object> info = new HashMap<String, Object>();
			
			for (Element e : elements) {
				String key = e.text().trim();
				if (!params.containsKey(key)) {
					continue;
				}
				
				String infoKey = params.get(key);
				
				info.put(infoKey, e.nextElementSibling().html().replace("&nbsp;", ""));
			}				
			
			// Example: two parsed fields give size 2, so CompanyName is added and UpdateDate makes
			// 4, which is saved; one parsed field gives 1, then UpdateDate makes 2, which is not
			// saved.
			if (info.size() > 1) {				
				info.put("CompanyName", name);
			}
			
			info.put("UpdateDate", Util.date2Str(new Date()));
			
			if (info.size() > 2) {
				saveDB(info);
			}			
			
			return info;
			
		} catch (IOException e) {
			logger.warn("get company from web failed", e);
		}
				
		return null;
	}
	
	/**
	 * Runs one lookup for a sample name and discards the returned map; only a CaptchaException is
	 * printed.
	 */
	public static void main(String[] args) {
		GuangdongSearchEngine e = new GuangdongSearchEngine("示例商贸集团");
		try {
			e.getCompanyByWeb();
		} catch (CaptchaException ex) {
			ex.printStackTrace();
		}
	}

}
