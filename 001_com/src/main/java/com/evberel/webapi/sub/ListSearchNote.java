/*
 * Handles the advanced search action by forwarding the request and response unchanged to
 * /searchnote.jsp, which renders the search page; nothing is loaded or set on the request here.
 */
package com.evberel.webapi.sub;

import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 高级搜索JSP
 * 
 */
public class ListSearchNote extends AbstractAction {

	public ListSearchNote(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {

		request.getRequestDispatcher("/searchnote.jsp").forward(request,
				response);
	}
}
