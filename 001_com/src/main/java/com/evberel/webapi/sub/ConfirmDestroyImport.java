/*
 * Shows the confirmation page for deleting an import, passing the id to the page as importId once
 * the user proves to be an administrator or allowed to delete.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfirmDestroyImport extends AbstractAction {
	/**
	 * Kept as the raw string given to the constructor, with no numeric conversion, and left null
	 * by the single-argument constructor.
	 */
	public String id = null;
	public ConfirmDestroyImport(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}
	public ConfirmDestroyImport(AbstractHttpServlet actionServlet,
			String id) {
		super(actionServlet);
		this.id = id;
	}
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		if (!user.isAdmin && !user.canDelete) {
			// A denied user is redirected to the error page, so the confirmation page is never
			// reached.
			response.sendRedirect(request.getContextPath() + "/errorpage.jsp");
			return;
		}
		request.setAttribute("importId", id);
		request.getRequestDispatcher("/import_confirm_destroy.jsp").forward(
				request, response);
		return;
	}

}
