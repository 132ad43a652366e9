/*
 * Returns the login user's task list as JSON, filtered by the Collection, Category, ReferenceId,
 * ReferenceType and ResponsibleUserId request parameters. The user's admin flag and id are passed
 * to the task query together with these filters. The resulting rows go out under "tasks" with
 * "error" set to "0".
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.TaskManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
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

/**
 * 获取用户的任务信息列表，为JSON格式
 * 
 */
public class ListTasks extends AbstractAction {
	private static Logger logger = Logger.getLogger(ListTasks.class.getName());

	public ListTasks(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		String userId = user.userId;
		TaskManager manager = new TaskManager();
		String collection = Util.getURLParameter(request
				.getParameter("Collection"));
		int category = Util.getURLIntParameter(request
				.getParameter("Category"));
		int referenceId = Util.getURLIntParameter(request
				.getParameter("ReferenceId"));
		int referenceType = Util.getURLIntParameter(request
				.getParameter("ReferenceType"));
		String responsibleUserId = Util.getURLParameter(request
				.getParameter("ResponsibleUserId"));
		// A missing or whitespace-only ResponsibleUserId is replaced by the login user's id, so
		// the query always receives a responsible user, defaulting to the caller.
		if (responsibleUserId == null
				|| responsibleUserId.trim().length() == 0) {
			responsibleUserId = userId;
		}

		try {
			List<Map<String, Object>> result = manager.getList(user.isAdmin,
					referenceId, referenceType, userId, collection, category,
					responsibleUserId);

			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("error", "0");
			jsonObject.put("tasks", result);
			out.println(jsonObject);
			out.flush();
			out.close();

		} catch (Exception e) {
			logger.warn("get task list failed", e);
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			out.println("{\"error\":\"1\"}");
			out.close();
		}
	}
}
