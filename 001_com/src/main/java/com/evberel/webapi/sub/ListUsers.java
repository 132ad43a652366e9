/*
 * Shows the users of the login user's company, optionally narrowed by groupId, by forwarding to
 * the user management page. The user list and the group id are stored as request attributes for
 * that page to read. A database failure forwards to the error page instead.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 列出所有的用户信息
 * 
 */
public class ListUsers extends AbstractAction {

	public ListUsers(AbstractHttpServlet servlet) {
		super( servlet );
	}

	@Override
	public void parse( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException, NotFoundException {
		int groupId = Util.getURLIntParameter( request.getParameter( "groupId" ) );
		User loginUser = super.getLoginUser( request );
		UserManager manager = new UserManager();
		try {
			// The company comes from the login session rather than the request, and groupId is
			// passed through unchanged, including when the parameter is absent.
			List<User> users = manager.getCompanyUsers( loginUser.companyId, groupId );
			request.setAttribute( "users", users );
			request.setAttribute( "groupId", groupId );
			request.getRequestDispatcher( "/userManager.jsp" ).forward( request, response );

		} catch( DBException e ) {
			e.printStackTrace();
			request.getRequestDispatcher( "/errorpage.jsp" ).forward( request, response );
		}
	}
}
