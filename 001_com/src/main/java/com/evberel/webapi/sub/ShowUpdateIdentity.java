/*
 * Shows the profile edit page only to the logged-in user whose id equals the id passed at
 * construction; any other caller is redirected to the error page.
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

public class ShowUpdateIdentity extends AbstractAction {

	/**
	 * Defaults to the empty string, so with the one-argument constructor the check below redirects
	 * unless the login user id is itself empty.
	 */
	private String id = "";
	
	public ShowUpdateIdentity(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public ShowUpdateIdentity(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = id;
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		User u = super.getLoginUser(request);
		if(!u.userId.equals(id)){
			response.sendRedirect(request.getContextPath() + "/errorpage.jsp");
			return;
		}
		request.getRequestDispatcher("/profiles_modify.jsp").forward(request, response);
	}

}
