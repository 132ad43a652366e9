/*
 * Prepares the customer list page. It stores the company's customer fields, plus the tagId and
 * nextDate parameters, as request attributes and then forwards to parties.jsp.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerFieldManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListCustomers extends AbstractAction {

	public ListCustomers(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(req);
		CustomerFieldManager manager = new CustomerFieldManager();
		try {
			List<Map<String, Object>> fields = manager.listAll(user.companyId);
			req.setAttribute("fields", fields);
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// tagId and nextDate are copied as raw strings, null when absent, for the JSP to read.
		req.setAttribute("tagId", req.getParameter("tagId"));
		req.setAttribute("nextDate", req.getParameter("nextDate"));
		
		req.getRequestDispatcher("/parties.jsp").forward(req, res);
	}
}
