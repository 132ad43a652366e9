/*
 * Shows the profile page with the email settings of the logged-in user, but only when that user's
 * id equals the id given at construction; otherwise it redirects to the error page. A failed
 * settings lookup is logged, and the page is shown without the emailSettings attribute.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.UserEmailManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ShowUpdateUser extends AbstractAction {

	private static Logger logger = Logger.getLogger(ShowUpdateUser.class.getName());

	private String id = "";

	public ShowUpdateUser(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public ShowUpdateUser(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = id;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		User u = super.getLoginUser(request);
		// The id check comes before any database work, so a mismatched request never reaches the
		// settings lookup.
		if(!u.userId.equals(id)){
			response.sendRedirect(request.getContextPath() + "/errorpage.jsp");
			return;
		}
		UserEmailManager dbmanager = new UserEmailManager();
		try {
			// Uses the constructor id, which the check above has made equal to the login user's
			// id.
			Map<String, Object> map = dbmanager.getUserEmailSetting(id);
			request.setAttribute("emailSettings", map);
		} catch (DBException e) {
			logger.warn("get user email setting failed", e);
		} catch (SQLException e) {
			logger.warn("get user email setting failed", e);
		}
		request.getRequestDispatcher("/profiles.jsp").forward(request, response);
	}

}
