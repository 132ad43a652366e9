/*
 * Shows the confirmation page for deleting a customer or person, and forwards to the error page
 * when the logged-in user may not delete or no name is found for the id.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfirmDestroyCustomer extends AbstractAction {
	/**
	 * Set only by the second constructor; with the first one, id stays 0 and isPerson stays true.
	 */
	private int id = 0;
	private boolean isPerson = true;
	public ConfirmDestroyCustomer(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}
	public ConfirmDestroyCustomer(AbstractHttpServlet actionServlet,
			String id, boolean isPerson) {
		super(actionServlet);
		// The id arrives as a string and is converted with Util.str2Int.
		this.id = Util.str2Int(id);
		this.isPerson = isPerson;
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		// Administrators may delete whatever their canDelete flag says; other users need
		// canDelete.
		if (!user.isAdmin && !user.canDelete) {
			request.getRequestDispatcher("/errorpage.jsp").forward(request,
					response);
			return;
		}

		CustomerManager manager = new CustomerManager();
        Object[] result;
        // The first element of the returned array is the name shown on the page.
        result = manager.getName(id);
		// A null result shows the error page instead of a confirmation.
		if (result == null) {
			request.getRequestDispatcher("/errorpage.jsp").forward(request,
					response);
			return;
		}
		// Attributes are set as strings for the page, with isPerson given as "1" or "0".
		request.setAttribute("name", result[0]);
		request.setAttribute("id", String.valueOf(id));
		request.setAttribute("isPerson", isPerson?"1":"0");
		request.getRequestDispatcher("/customer_confirm_destroy.jsp").forward(
				request, response);
		return;
	}

}
