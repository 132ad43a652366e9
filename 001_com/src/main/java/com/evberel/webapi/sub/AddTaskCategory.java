/*
 * Adds a task category for the logged-in user's company from the categoryName parameter and
 * answers with a JSON object. After a successful insert, the cached CompanyInfo's category list is
 * reloaded from the database, so later readers of that company see the new entry.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.TaskCategoryManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class AddTaskCategory extends AbstractAction{
	public AddTaskCategory(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException, NotFoundException {
		String name = Util.getURLParameter(req.getParameter("categoryName"));
		User user = super.getLoginUser(req);
		resp.setContentType("text/html;charset=utf-8");
		PrintWriter out = resp.getWriter();
		JSONObject jsonObject = new JSONObject();
		TaskCategoryManager manager = new TaskCategoryManager();
		try {
			int id = manager.add(user.companyId,name,user.userId);
			// This runs only when add succeeded. A DBException or SQLException leaves the cached
			// list untouched, and the reply is error "1" with no taskCategoryId.
			CompanyInfo company = super.getCompany(user.companyId);
			company.taskCategorys = manager.list(user.companyId);
			jsonObject.put("error","0");
			jsonObject.put("taskCategoryId",id);
		} catch (DBException e) {
			jsonObject.put("error","1");
		} catch (SQLException e) {
			jsonObject.put("error","1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
