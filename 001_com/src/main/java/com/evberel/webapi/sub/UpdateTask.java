/*
 * Handles a request that changes the task whose id was given at construction, choosing one of four
 * updates from the updateType parameter. "0" and "1" set that status value, "2" changes only the
 * due date, and any other or missing value rewrites title, due date, responsible user, category
 * and visibility in one call. The logged-in user's id goes to every manager call. The reply is a
 * single JSON object with an error flag and, on success, the int the manager returned.
 */
package com.evberel.webapi.sub;

import com.evberel.db.TaskManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class UpdateTask extends AbstractAction {

	/**
	 * Stays 0 when the one-argument constructor is used; every manager call in parse receives this
	 * value.
	 */
	private int id = 0;
	
	public UpdateTask(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	public UpdateTask(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		String userId = super.getLoginUser(request).userId;
		TaskManager manager = new TaskManager();
		
		response.setContentType("text/html;charset=utf-8");
		// The writer is opened before the try because the JSON object is printed on both the
		// success and the failure path.
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		String updateType = Util.getURLParameter(request.getParameter("updateType"));
		
		try {
			// The updateType string is passed straight through as the status number; for example,
			// updateType=1 calls updateStatus(id, 1, userId).
			if("0".equals(updateType)) {
				int result = manager.updateStatus(this.id, 0, userId);
				jsonObject.put("error", "0");
				jsonObject.put("result", result);
			} else if("1".equals(updateType)){
				int result = manager.updateStatus(this.id, 1, userId);
				jsonObject.put("error", "0");
				jsonObject.put("result", result);
			} else if("2".equals(updateType)) {
				// Only DueDate is read on this path, and it is always parsed with str2Date.
				Date dueDate = Util.str2Date(request.getParameter("DueDate"));
				int result = manager.updateDueDate(this.id, dueDate, userId);
				jsonObject.put("error", "0");
				jsonObject.put("result", result);
			} else {
				String taskTitle = Util.getURLParameter(request.getParameter("TaskTitle"));
				String strDueDate = request.getParameter("DueDate");
				Date dueDate = null;
				// The parser is picked by the presence of a colon: a value with a time part such
				// as "10:30" goes to str2Date2, while a date-only or null value goes to str2Date.
				if(strDueDate != null && strDueDate.contains(":")) {
					dueDate = Util.str2Date2(strDueDate);
				} else {
					dueDate = Util.str2Date(strDueDate);
				}
				String responsibleUserId = Util.getURLParameter(request.getParameter("ResponsibleUserId"));
				int categoryId = Util.getURLIntParameter(request.getParameter("CategoryId"));
				int taskVisible = Util.getURLIntParameter(request.getParameter("TaskVisible"));
				// All five fields go to this single update call, whether or not the request sent
				// them.
				int result = manager.update(this.id, taskTitle, dueDate, responsibleUserId, categoryId, taskVisible, userId);
				jsonObject.put("error", "0");
				jsonObject.put("result", result);
			}
		} catch (DBException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		}
		
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
