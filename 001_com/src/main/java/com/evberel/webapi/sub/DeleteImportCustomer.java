/*
 * Clears the imported customers for one id through CustomerManager.clearImportCustomers, then
 * redirects to the parties list. It forwards to the error page instead when that call throws a
 * DBException or SQLException.
 */
package com.evberel.webapi.sub;

import com.evberel.db.CustomerManager;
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
 * 清除导入客户
 * 输入参数：id
 */
public class DeleteImportCustomer extends AbstractAction {
	/**
	 * Set from the id string by Util.str2Int in the two-argument constructor; it stays 0 with the
	 * one-argument constructor.
	 */
	private int id = 0;
	
	public DeleteImportCustomer(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteImportCustomer(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		CustomerManager manager = new CustomerManager();
		try {
			manager.clearImportCustomers(id);
		} catch (DBException e) {
			e.printStackTrace();
			// The return stops the method from also redirecting to /parties after the error page
			// has been forwarded.
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		response.sendRedirect(request.getContextPath()+"/parties");
	}

}
