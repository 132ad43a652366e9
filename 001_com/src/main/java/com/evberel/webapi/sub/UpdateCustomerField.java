/*
 * Edits one customer field definition. It reads the field name, field type, value type and initial
 * value from the request and updates the field with the constructor's id as the logged-in user. It
 * replies with JSON: error 0 on success, 1 on a database failure. Unlike the category edits, it
 * refreshes no cached company data afterwards.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerFieldManager;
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

public class UpdateCustomerField extends AbstractAction {

	/**
	 * Field id from the path; 0 when the one-argument constructor is used.
	 */
	private int id = 0;

	public UpdateCustomerField(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateCustomerField(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		String field = Util.getURLParameter(request.getParameter("field"));
		int fieldType = Util.getURLIntParameter(request.getParameter("fieldType"));
		int valueType = Util.getURLIntParameter(request.getParameter("valueType"));
		String initValue = Util.getURLParameter(request.getParameter("initValue"));
		
		User loginUser = super.getLoginUser(request);

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		CustomerFieldManager fieldmanager = new CustomerFieldManager();
		try {
			// The return value of update is not checked, so error 0 only means that no DBException
			// or SQLException was thrown.
			fieldmanager.update(this.id,field, fieldType,valueType,initValue, loginUser.userId);
			jsonObject.put("error", "0");
		} catch (DBException e) {
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();

	}

}
