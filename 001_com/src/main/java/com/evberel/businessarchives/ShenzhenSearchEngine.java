/*
 * Runs a company-name search against the Shenzhen business registry, whose search form needs a
 * captcha and a server session. downloadImage opens that session in three requests, a page GET, an
 * hfIp POST and an image GET, and gathers every cookie plus the hfIP, __VIEWSTATE and
 * __EVENTVALIDATION form values into one CaptchaEntity. getCompanyByWeb takes an entity stored
 * under "sz" from CaptchaEntityManager, sends back its cookies and form values, and adds the
 * company name and captcha text in a POST. A search therefore depends on an entity that
 * downloadImage has already filled.
 */
package com.evberel.businessarchives;

import com.evberel.bean.CaptchaEntity;
import com.evberel.exception.CaptchaException;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.jsoup.Connection;
import org.jsoup.Connection.Method;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 深圳市工商企业信息的查询，由于深圳市工商要输入验证码，所以需要单独处理
 *
 */
public class ShenzhenSearchEngine extends SearchEngine implements CaptchaSearchEngine {
	private static Logger logger = Logger.getLogger(ShenzhenSearchEngine.class.getName());
	
	//验证码地址
	private final static String IMAGE_URL = "http://app01.szaic.gov.cn/aiceqmis.webui/CheckCode.aspx?key=0";

	public ShenzhenSearchEngine(){
		
	}
	
	/**
	 * @param name
	 */
	public ShenzhenSearchEngine(String name){
		// The name is stored only after the inherited standardizedName runs, so the search post
		// sends that form as txtEntName.
		this.name = standardizedName(name);
	}
	
	@Override
	protected Map<String, Object> getCompanyByWeb() throws CaptchaException {
		String url = "http://app01.szaic.gov.cn/aiceqmis.webui/GeneralSearch.aspx";
		Connection connection = Jsoup.connect(url);
		CaptchaEntityManager captchaEntityManager = CaptchaEntityManager.getInstance();
		
		// The cookies and extInfo values read below must come from a single downloadImage run, so
		// that the session, the view state and the captcha image all match on the server side.
		CaptchaEntity captchaEntity = captchaEntityManager.get("sz", false);
		
		for (Entry<String, String> cookie : captchaEntity.cookies.entrySet()) {
			connection.cookie(cookie.getKey(), cookie.getValue());
		}
		
		try {
			for (Entry<String, String> cookie : captchaEntity.cookies.entrySet()) {
				connection.cookie(cookie.getKey(), cookie.getValue());
			}
			
			// The hidden ASP.NET WebForms fields are echoed back as the page sent them.
			// button_Search.x and .y give click coordinates, which is how a browser submits an
			// image button.
			Connection.Response res = connection
					.header("Host", "app01.szaic.gov.cn")
					.referrer("http://app01.szaic.gov.cn/aiceqmis.webui/GeneralSearch.aspx")
					.data(new String[] { "__EVENTVALIDATION", captchaEntity.extInfo.get("__EVENTVALIDATION"), 
							"__VIEWSTATE", captchaEntity.extInfo.get("__VIEWSTATE"), 
							"button_Search.x", "22",
							"button_Search.y", "19",
							"hfIP", captchaEntity.extInfo.get("hfIP"),
							"txtEntName", name, "txtcheckCode", captcha })
					.method(Connection.Method.POST)
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)").timeout(10000).execute();

			Document doc = res.parse();

			System.out.println(doc.html());	//TODO
			
			//需要提取表格内容
		} catch (IOException e) {
			logger.warn("get guangzhou company info failed", e);
		}
		
		//TODO get result...
		
		return null;
	}

	@Override
	public CaptchaEntity downloadImage() {
		String url = "http://app01.szaic.gov.cn/aiceqmis.webui/GeneralSearch.aspx";
		Connection connection = Jsoup.connect(url);
		
		// The entity is filled step by step. On any IOException the method returns null, so a
		// caller never receives a half-filled entity.
		CaptchaEntity captchaEntity = new CaptchaEntity();
		
		try{
			// The first GET opens the server session, and its cookies become the start of the
			// shared cookie map.
			Connection.Response res = connection
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)").timeout(10000).execute();
			
			res.contentType();
			// Later responses' cookies are merged into these, so each later request carries every
			// cookie set so far.
			captchaEntity.cookies = res.cookies();

			Document doc = res.parse();

			// An empty default means extInfo always has an hfIP key, even when the page has no
			// such input.
			String hfIP = "";

			Elements inputs = doc.select("input[name=hfIP]"); // 查找name=hfIP的元素
			if (inputs != null && inputs.size() > 0) {
				hfIP = inputs.get(0).attr("value");
			}
			captchaEntity.extInfo.put("hfIP", hfIP);
			
			// Each Jsoup.connect starts with no cookies, so the collected map is copied onto every
			// new connection by hand.
			connection = Jsoup.connect(url);
			for (Entry<String, String> cookie : captchaEntity.cookies.entrySet()) {
				connection.cookie(cookie.getKey(), cookie.getValue());
			}
			// The second request posts hfIP back. Its page is the source of the view state and
			// event validation values that the search later needs.
			res = connection.data("hfIp", hfIP).method(Method.POST)
					.referrer("http://app.szaic.gov.cn/CheckPage.WebUI/Index.aspx?PURL=http://app01.szaic.gov.cn/aiceqmis.webui/GeneralSearch.aspx")
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)")
					.timeout(10000).execute();

			res.contentType();
			captchaEntity.cookies.putAll(res.cookies());

			doc = res.parse();

			String eventvalidation = "";
			String viewstate = "";


			inputs = doc.select("input[name=__EVENTVALIDATION]"); // 查找name=__EVENTVALIDATION的元素
			if (inputs != null && inputs.size() > 0) {
				eventvalidation = inputs.get(0).attr("value");
			}
			captchaEntity.extInfo.put("__EVENTVALIDATION", eventvalidation);
			
			inputs = doc.select("input[name=__VIEWSTATE]"); // 查找name=__VIEWSTATE的元素
			if (inputs != null && inputs.size() > 0) {
				viewstate = inputs.get(0).attr("value");
			}
			captchaEntity.extInfo.put("__VIEWSTATE", viewstate);

			//图片
			connection = Jsoup.connect(IMAGE_URL);
			for (Entry<String, String> cookie : captchaEntity.cookies.entrySet()) {
				connection.cookie(cookie.getKey(), cookie.getValue());
			}
			res = connection
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)")
					.header("Host", "app01.szaic.gov.cn")
					.referrer("http://app01.szaic.gov.cn/aiceqmis.webui/GeneralSearch.aspx")
					.timeout(10000).execute();

			res.contentType();
			// The image response's cookies join the earlier ones. These are what the search post
			// later sends.
			captchaEntity.cookies.putAll(res.cookies());

			//保存图片
			byte[] data = res.bodyAsBytes();
			// createDate records when the image was fetched. code starts empty and is never set in
			// this method.
			captchaEntity.image = data;
			captchaEntity.createDate = new Date();
			captchaEntity.code = "";
		}catch(IOException e){
			logger.warn("get guangzhou company info failed", e);
			return null;
		}
		
		return captchaEntity;
	}
}
