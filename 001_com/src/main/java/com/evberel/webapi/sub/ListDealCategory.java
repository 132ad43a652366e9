/*
 * Loads the login user's company deal categories and forwards to deal_category.jsp with them in
 * the "dealCategory" request attribute, or to errorpage.jsp on a database error.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.DealCategoryManager;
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

public class ListDealCategory extends AbstractAction {

	public ListDealCategory(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(req);
		DealCategoryManager manager = new DealCategoryManager();
		try {
			// The attribute must be set before forwarding, since the JSP reads it from this same
			// request.
			List<Map<String, Object>> result = manager.list(user.companyId);
			req.setAttribute("dealCategory", result);
			req.getRequestDispatcher("/deal_category.jsp").forward(req, res);
		} catch (DBException e) {
			// Both exception types end the same way: the trace is printed and the error page is
			// shown, with nothing written to the response beforehand.
			e.printStackTrace();
			req.getRequestDispatcher("/errorpage.jsp").forward(req, res);
		} catch (SQLException e) {
			e.printStackTrace();
			req.getRequestDispatcher("/errorpage.jsp").forward(req, res);
		}
	}
}
