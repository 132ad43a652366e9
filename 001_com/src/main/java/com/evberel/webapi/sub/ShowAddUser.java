/*
 * Opens the new-user form by passing the request's groupId on as a request attribute and
 * forwarding to profiles_new.jsp.
 */
package com.evberel.webapi.sub;

import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowAddUser extends AbstractAction {
	public ShowAddUser(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		// The value goes through Util.getURLIntParameter, so the page receives an int rather than
		// the raw string.
		int groupId = Util.getURLIntParameter(request.getParameter("groupId"));
		request.setAttribute("groupId", groupId);
		request.getRequestDispatcher("/profiles_new.jsp").forward(request, response);
	}
}
