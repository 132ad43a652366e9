/*
 * Saves the follow-up text sent as the background parameter onto deal id for the logged-in user
 * and company, then redirects the browser to that deal's page.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.DealManager;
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

/**
 * 修改商机跟进记录
 */
public class UpdateDealNote extends AbstractAction {

	private int id = 0;

	public UpdateDealNote(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateDealNote(AbstractHttpServlet servlet, String ids) {
		super(servlet);
		// The deal id comes from the path string through Util.str2Int; with the one-argument
		// constructor it stays 0.
		this.id = Util.str2Int(ids);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		DealManager dm = new DealManager();
		String background = Util
				.getURLParameter(request.getParameter("background"));
		User loginUser = super.getLoginUser(request);
		try {
			dm.updateDealNote(id, background, loginUser.userId, loginUser.companyId);
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The redirect also runs after either catch block, so a database error still lands on
		// /deals/{id} with only a printed stack trace.
		response.sendRedirect(request.getContextPath() + "/deals/" + id
				);
	}
	 

}
