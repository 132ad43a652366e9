/*
 * Deletes one deal by id and then redirects the browser to the deals list, or forwards to the
 * error page if the database call fails.
 */
package com.evberel.webapi.sub;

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
 * 删除商机
 * 输入参数：id
 */
public class DeleteDeal extends AbstractAction {
	/**
	 * Set from the id string by Util.str2Int in the two-argument constructor; it stays 0 when the
	 * one-argument constructor is used.
	 */
	private int id = 0;
	
	public DeleteDeal(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteDeal(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		DealManager manager = new DealManager();
		try {
			manager.delete(id);
		} catch (DBException e) {
			e.printStackTrace();
			// Returning after the forward keeps the success redirect below from being sent on a
			// response the forward has already used.
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		response.sendRedirect(request.getContextPath()+"/deals");
	}

}
