/*
 * Handles a request to add a custom customer field for the logged-in user's company. It reads the
 * field name, field type, value type and initial value from the request and inserts them through
 * CustomerFieldManager. The result goes out as a JSON object: error "0" with the new fieldId, or
 * error "1" when a DBException or SQLException is thrown.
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

public class AddCustomerField  extends AbstractAction
{
	public AddCustomerField(AbstractHttpServlet servlet)
	{
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException 
	{				
		String field = Util.getURLParameter(request.getParameter("field"));
		int fieldType = Util.getURLIntParameter(request.getParameter("fieldType"));
		int valueType = Util.getURLIntParameter(request.getParameter("valueType"));
		String initValue = Util.getURLParameter(request.getParameter("initValue"));
		
		User user = super.getLoginUser(request);
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		CustomerFieldManager manager = new CustomerFieldManager();
		try {
			int id = manager.add(user.companyId, field, fieldType, valueType, initValue, user.userId);
			jsonObject.put("error", "0");
			jsonObject.put("fieldId", id);
		} catch (DBException e) {
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			jsonObject.put("error", "1");
		}
		// The writer is flushed and closed after the single println, so nothing more is written to
		// this response.
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
