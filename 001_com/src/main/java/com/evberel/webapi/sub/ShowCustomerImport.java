/*
 * Only forwards to customer_import.jsp. It reads no parameters, sets no attributes and does not
 * look up the logged-in user.
 */
package com.evberel.webapi.sub;

import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowCustomerImport extends AbstractAction {
	public ShowCustomerImport(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		// The forward is the whole response; nothing is written to the writer first.
		request.getRequestDispatcher("/customer_import.jsp").forward(request, response);
	}
}
