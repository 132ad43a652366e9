/*
 * Creates a tag for the login user's company, reports its id as JSON, and then refreshes the tags
 * list on the company's CompanyInfo.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.TagManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class AddTag extends AbstractAction {
	private static Logger logger = Logger.getLogger(AddTag.class.getName());

	public AddTag(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String tagName = Util.getURLParameter(request.getParameter("TagName"));

		User loginUser = super.getLoginUser(request);
		String userId = loginUser.userId;
		int companyId = loginUser.companyId;

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		TagManager manager = new TagManager();
		try {
			int tagId = manager.add(tagName, companyId, userId);
			// The success keys are set before the reload, so a reload failure caught by the inner
			// block still leaves error 0 and the tag id in the reply.
			jsonObject.put("error", "0");
			jsonObject.put("tagId", tagId);
			CompanyInfo company = super.getCompany(companyId);
			try {
				company.tags = manager.list(companyId);
			} catch (DBException e) {
				e.printStackTrace();
			}
		} catch (DBException e) {
			jsonObject.put("error", "1");
			logger.warn("add tag failed", e);
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
