/*
 * Records a dated event for a customer from separate year, month and day parameters, and answers
 * with JSON holding the new id.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.ImportantDateManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class AddImportantDate extends AbstractAction {

	public AddImportantDate(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		int customerId = Util.getURLIntParameter(request.getParameter("CustomerId"));
		String type = Util.getURLParameter(request.getParameter("ImportantDateType"));
		// Month, day and year arrive as separate integers and are passed on unchanged. Nothing
		// here checks their ranges or that they form a real date.
		int month = Util.getURLIntParameter(request.getParameter("ImportantDateMonth"));
		int day = Util.getURLIntParameter(request.getParameter("ImportantDateDay"));
		int year = Util.getURLIntParameter(request.getParameter("ImportantDateYear"));

		User user = super.getLoginUser(request);

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		ImportantDateManager manager = new ImportantDateManager();

		// No exception is caught around add, so the outcome is read only from its return value: a
		// positive id is success, and anything else is error 1.
		int id = manager.add(customerId, type, month, day, year, user.companyId, user.userId);
		if (id > 0) {
			jsonObject.put("error", "0");
			jsonObject.put("importantDateId", id);
		} else {
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
