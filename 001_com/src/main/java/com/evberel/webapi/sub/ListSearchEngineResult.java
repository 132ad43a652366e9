/*
 * Queries Baidu web search for the keyword parameter and returns the scraped hits as JSON.
 * getSearchResult builds the query URL and fetches the page with jsoup, using a fixed browser user
 * agent and a 10 second timeout. It turns each result cell into a map of title, urlLink and desc,
 * and getHTML reads the text of the first element matching a selector. parse writes the list under
 * result with error set to "0". Fetch or encoding failures are logged and give an empty list.
 */
package com.evberel.webapi.sub;

import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 通过百度搜索关键字，输出搜索结果，为JSON格式
 * 
 */
public class ListSearchEngineResult extends AbstractAction {
	/**
	 * The URL-encoded keyword is appended directly after wd= to form the query URL.
	 */
	public static final String BAIDU_URL = "http://www.baidu.com/s?wd=";
	public static final String USERAGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/5.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; Tablet PC 2.0)";

	private static Logger logger = Logger
			.getLogger(ListSearchEngineResult.class.getName());

	public ListSearchEngineResult(AbstractHttpServlet servlet) {
		super(servlet);
	}

	private List<Map<String, String>> getSearchResult(String keyword)
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			// URLEncoder with UTF-8 turns spaces and non-ASCII characters into escapes, for
			// example "a b" becomes "a+b".
			String url = BAIDU_URL + URLEncoder.encode(keyword, "utf-8");
			try {
				// The timeout is in milliseconds, so a page that takes over 10 seconds ends in an
				// IOException, which is logged in the inner catch.
				Document doc = Jsoup
						.connect(url)
						.userAgent(USERAGENT)
						.timeout(10000).get();
				// Each hit is looked for in a td whose class attribute equals f as a whole value;
				// a td with several classes such as "f x" would not match.
				Elements elements = doc.select("td[class=f]");
				if(elements != null)
				{
					String title = null;
					String urlTitle = null;
					String urlLink = null;
					String desc = null;
					Map<String, String> item;
					for (Element element: elements) 
					{
						//取得title
						title = getHTML(element, "h3 a");
						//取得urlTitle
						urlTitle = getHTML(element, "div span[class=g]");
						if(urlTitle != null && urlTitle.length() > 0)
						{
							// Only the text before the first space is kept, for example
							// "example.com 12K" becomes "example.com".
							urlTitle = urlTitle.split(" ")[0];
						}
						//取urlLink
						urlLink = null;
						if(element.select("h3 a") != null && element.select("h3 a").first() != null)
						{
							// absUrl resolves the href against the page's base URL and yields an
							// empty string if it cannot be made absolute.
							urlLink = element.select("h3 a").first().absUrl("href");
						}
						
						//取desc
						desc = getHTML(element, "div[class=c-abstract]");
						if(desc == null || desc.length() == 0)
						{
							// When there is no c-abstract div, the text of the first div in the
							// cell serves as the description.
							desc = getHTML(element, "div");
						}
						if(desc != null && desc.length() > 0)
						{
							int idx = desc.indexOf("...");
							// The description is cut at the first "...", for example "Shop info...
							// more" becomes "Shop info"; a description that starts with "..."
							// (index 0) is kept whole.
							if(idx > 0)
							{
								desc = desc.substring(0, idx);
							}
						}
						item = new HashMap<String, String>();
						item.put("title", title);
						item.put("urlLink", urlLink);
						item.put("desc", desc);						
						result.add(item);
					}
				}
			} catch (IOException e) {
				logger.warn("get company info from baidu failed", e);
			}
		} catch (UnsupportedEncodingException e) {
			logger.warn("get company info from baidu failed", e);
		}
		return result;
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {

		String keyword = Util.getURLParameter(request.getParameter("keyword"));
		List<Map<String, String>> result = getSearchResult(keyword);
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("error", "0");
		jsonObject.put("result", result);

		out.println(jsonObject);
		out.flush();
		out.close();
	}

	/**
	 * Returns the text of the first element that matches path, or an empty string when the element
	 * is null or nothing matches, since an empty Elements gives empty text.
	 */
	private String getHTML(Element element, String path)
	{
		if(element == null)
		{
			return "";
		}
		Elements elements = element.select(path);
		if(elements == null )
		{
			return "";
		}
		Element first = elements.first();
		if (first != null) {
			return first.text();
		} else {
			return elements.text();
		}
	}
}
