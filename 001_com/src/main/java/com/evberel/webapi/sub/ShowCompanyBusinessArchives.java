/*
 * Looks up information about a company by name through a SearchEngine and returns it as JSON. The
 * error field is "0" with the data under info. It is "1" when no engine is obtained or nothing is
 * found, and "2" when getCompanyInfo throws CaptchaException.
 */
package com.evberel.webapi.sub;

import com.evberel.businessarchives.SearchEngine;
import com.evberel.exception.CaptchaException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ShowCompanyBusinessArchives extends AbstractAction {
	private static Logger logger = Logger.getLogger(ShowCompanyBusinessArchives.class.getName());
	
	public ShowCompanyBusinessArchives(AbstractHttpServlet servlet){
		super(servlet);
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		String name = Util.getURLParameter(request.getParameter("name"));
		SearchEngine searchEngine = SearchEngine.getInstance(name);
		if(searchEngine == null) {
			logger.warn("searchEngine is null " + name);
			jsonObject.put("error", "1");
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
		String captcha = Util.getURLParameter(request.getParameter("captcha"));
		// The request's captcha is stored on the engine before getCompanyInfo is called, since
		// that call takes only the refresh flag.
		searchEngine.setCaptcha(captcha);
		
		String refresh = Util.getURLParameter(request.getParameter("refresh"));
		// Only the exact string "1" asks for a refresh; a missing or other value means false.
		boolean isRefresh = "1".equals(refresh);
		
		Map<String, Object> result = null;
		try {
			result = searchEngine.getCompanyInfo(isRefresh);
		} catch (CaptchaException e) {
			jsonObject.put("error", "2");
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
		
		// An empty map is handled the same as null.
		if(result == null || result.size() == 0) {
			logger.warn("not find company " + name);
			jsonObject.put("error", "1");
			out.println(jsonObject);
		}else {
			jsonObject.put("error", "0");
			jsonObject.put("info", result);
			out.println(jsonObject);
		}
		
		out.flush();
		out.close();
	}
}
