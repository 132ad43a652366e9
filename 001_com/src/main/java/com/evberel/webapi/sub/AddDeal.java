/*
 * Creates a deal for a customer from form parameters and redirects the browser to the new deal's
 * page. The deal is always saved with visibility 1 and an empty permissions id. A customer id of
 * zero or below sends the user back to the new-deal form before any database work. A database
 * failure forwards to the error page instead of redirecting.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddDeal extends AbstractAction {

	/**
	 * An instance field rather than a local, so it keeps the id from the most recent successful
	 * add made through this object.
	 */
	private int id = 0;

	public AddDeal(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		User loginUser = super.getLoginUser(request);
		String userId = loginUser.userId;
		int companyId = loginUser.companyId;
		int customerId = Util.getURLIntParameter(request.getParameter("customerId"));
		String customerName = Util.getURLParameter(request.getParameter("customerName"));
		int customerType = Util.getURLIntParameter(request.getParameter("customerType"));
		String name = Util.getURLParameter(request.getParameter("dealName"));
		String note = Util.getURLParameter(request.getParameter("background"));
		float price = Util.getURLFloatParameter(request.getParameter("price"));
		float commission = Util.getURLFloatParameter(request.getParameter("commission"));
		int categoryId = Util.getURLIntParameter(request.getParameter("categoryId"));
		String responsibleUserId = Util.getURLParameter(request.getParameter("responsibleUserId"));
		int visible = 1;
		String permissionsId = "";

		// The redirect comes before DealManager is created, so no record is written for such a
		// request.
		if (customerId <= 0) {
			response.sendRedirect(request.getContextPath() + "/deals/new");
			return;
		}

		DealManager manager = new DealManager();
		try {
			id = manager.add(customerId, customerName, customerType, 1, name, note, categoryId, responsibleUserId, visible, permissionsId, price, commission, companyId, userId);
			// For example, a new id of 42 redirects to the context path followed by "/deals/42".
			response.sendRedirect(request.getContextPath() + "/deals/" + id);
		} catch (DBException e) {
			e.printStackTrace();
			// Forwarding keeps the original request, so the error page is shown at the same URL
			// without a redirect.
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
		}
	}

}
