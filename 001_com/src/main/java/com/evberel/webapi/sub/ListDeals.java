/*
 * Forwards the request unchanged to deals.jsp, without loading any data or setting request
 * attributes.
 */
package com.evberel.webapi.sub;

import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListDeals extends AbstractAction {

	public ListDeals(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		// The request passes through as it is, so its query parameters stay readable by the JSP.
		req.getRequestDispatcher("/deals.jsp").forward(req, res);
	}
}
