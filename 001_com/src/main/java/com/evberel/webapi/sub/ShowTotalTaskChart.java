/*
 * Returns task counts per task category as JSON for the company of the logged-in user. The counts
 * can be narrowed to one user and to the range given by the startDate and endDate parameters.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 显示各任务分类的任务数统计
 */
public class ShowTotalTaskChart extends AbstractAction {

	public ShowTotalTaskChart(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		String userId = Util.getURLParameter(request.getParameter("userId"));
		// Dates use the yyyy-MM-dd format, and a missing or malformed value becomes null and is
		// passed on as null.
		Date startDate = Util.str2Date(request.getParameter("startDate"));
		Date endDate = Util.str2Date(request.getParameter("endDate"));

		User user = super.getLoginUser(request);
		// Without a userId, a non-admin is limited to their own tasks, while an admin passes the
		// missing or blank value through unchanged.
		if (userId == null || userId.trim().length() == 0) {
			if (!user.isAdmin) {
				userId = user.userId;
			}
		}

		List<Map<String, Object>> result = new TaskManager().getTotalNumInfo(user.companyId, userId, startDate, endDate);

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		// A null result from the manager is reported as error "1". An empty list still counts as
		// success and yields an empty array.
		jsonObject.put("error", result == null ? "1" : "0");
		if (result != null) {
			jsonObject.put("result", JSONArray.fromObject(result));
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
