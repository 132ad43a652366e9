/*
 * Creates a task from request parameters, optionally linked to a referenced record by url, title,
 * id and type, and returns the new task id as JSON. The due date may arrive with or without a time
 * part, and that choice selects the parser.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.TaskManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class AddTask extends AbstractAction {

	public AddTask(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		String taskTitle = Util.getURLParameter(request.getParameter("TaskTitle"));
		// DueDate is read raw so that its form can choose the parser below.
		String strDueDate = request.getParameter("DueDate");
		Date dueDate = null;
		// A colon means a time is present, so str2Date2 is used. Otherwise str2Date is used, and
		// it also receives a null DueDate. For example, a value containing 10:30 goes to
		// str2Date2, and a bare date goes to str2Date.
		if (strDueDate != null && strDueDate.contains(":")) {
			dueDate = Util.str2Date2(strDueDate);
		} else {
			dueDate = Util.str2Date(strDueDate);
		}
		String responsibleUserId = Util.getURLParameter(request.getParameter("ResponsibleUserId"));
		int categoryId = Util.getURLIntParameter(request.getParameter("CategoryId"));
		int taskVisible = Util.getURLIntParameter(request.getParameter("TaskVisible"));
		String referenceUrl = Util.getURLParameter(request.getParameter("ReferenceUrl"));
		String referenceTitle = Util.getURLParameter(request.getParameter("ReferenceTitle"));
		int referenceId = Util.getURLIntParameter(request.getParameter("ReferenceId"));
		int referenceType = Util.getURLIntParameter(request.getParameter("ReferenceType"));

		// This resolves to the inherited getLoginUser, since this class defines none of its own.
		// Its companyId and userId scope the insert.
		User loginUser = getLoginUser(request);
		int companyId = loginUser.companyId;
		String userId = loginUser.userId;

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		TaskManager manager = new TaskManager();
		try {
			// Here taskVisible comes from the request rather than being fixed at 1. Note that
			// referenceId and referenceType follow companyId in add's argument order.
			int taskId = manager.add(taskTitle, dueDate, responsibleUserId, categoryId, taskVisible, referenceUrl, referenceTitle, companyId, referenceId, referenceType, userId);
			// Only a positive id is success; a DBException is printed and also gives error 1.
			if (taskId > 0) {
				jsonObject.put("error", "0");
				jsonObject.put("taskId", taskId);
			} else {
				jsonObject.put("error", "1");
			}
		} catch (DBException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
