/*
 * Shows the confirmation page for deleting a deal after checking that the logged-in user is an
 * administrator or may delete.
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

public class ConfirmDestroyDeal extends AbstractAction {
	/**
	 * Stays 0 unless the constructor that takes an id is used.
	 */
	private int id = 0;
	public ConfirmDestroyDeal(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}
	public ConfirmDestroyDeal(AbstractHttpServlet actionServlet,
			String id) {
		super(actionServlet);
		this.id = Util.str2Int(id);
	}
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		if (!user.isAdmin && !user.canDelete) {
			// Unlike the customer variant, a denied user gets a browser redirect to the error page
			// rather than a server-side forward, so the URL changes.
			response.sendRedirect(request.getContextPath() + "/errorpage.jsp");
			return;
		}
		DealManager manager = new DealManager();
		try {
			// The name comes back as a String and is handed to the page as it is.
			String name = manager.getName(id);
			request.setAttribute("name", name);
			request.setAttribute("id", String.valueOf(id));
			request.getRequestDispatcher("/deal_confirm_destroy.jsp").forward(
					request, response);
			return;
		} catch (DBException e) {
			e.printStackTrace();
			throw new NotFoundException();
		}
	}

}
