/*
 * Returns the tags of the login user's company as JSON, with error "0" and the list from
 * TagManager.list under tags.
 */
package com.evberel.webapi.sub;

import com.evberel.db.TagManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ListTags extends AbstractAction {
	private static Logger logger = Logger
			.getLogger(ListTags.class.getName());

	public ListTags(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		
		// The company id is taken from the login user rather than from a request parameter.
		int companyId = super.getLoginUser(request).companyId;
		TagManager manager = new TagManager();
		try {
			List<Map<String, Object>> result = manager.list(companyId);
			// The content type and writer are set up only after the list loads, so the whole reply
			// depends on the lookup succeeding.
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("error", "0");
			jsonObject.put("tags", result);
			out.println(jsonObject);
			out.flush();
			out.close();
		} catch (DBException e) {
			// On a DBException the failure is only logged and nothing is written to the response.
			logger.warn("get tags faild",e);
		}
		
	}
}
