/*
 * Creates a group for the login user's company, replaces the groups list on that company's
 * CompanyInfo with a fresh read, then redirects to the groups page.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.GroupManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddGroup extends AbstractAction {

	public AddGroup(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		String groupName = Util.getURLParameter(request.getParameter("groupName"));
		User user = super.getLoginUser(request);

		GroupManager manager = new GroupManager();
		// add sits outside the try, so only the reload's DBException and SQLException are caught
		// here. Its return value is not checked.
		manager.add(groupName, user.companyId, user.userId);
		try {
			CompanyInfo company = super.getCompany(user.companyId);
			company.groups = manager.list(user.companyId);
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The redirect is sent whether or not the reload succeeded.
		response.sendRedirect(request.getContextPath() + "/groups");
	}

}
