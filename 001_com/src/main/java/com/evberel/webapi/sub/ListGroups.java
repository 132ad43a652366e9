/*
 * Handles the group list action by forwarding the unchanged request and response to
 * /groupManager.jsp, which renders the page; no data is loaded and no request attribute is set
 * here.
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
 * 列出所有的用户分组信息
 * 
 */
public class ListGroups extends AbstractAction {

	public ListGroups( AbstractHttpServlet servlet ) {
		super( servlet );
	}

	@Override
	public void parse( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException, NotFoundException {

		request.getRequestDispatcher( "/groupManager.jsp" ).forward( request, response );
	}
}
