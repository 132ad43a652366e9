/*
 * Deletes one customer, a person or a company as chosen at construction, on behalf of the
 * logged-in user. It then wakes the background delete thread and redirects to /parties whether the
 * delete succeeded or not.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.thread.BackgroundThreadManager;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DeleteCustomer extends AbstractAction {

	private static Logger logger = Logger.getLogger(DeleteCustomer.class
			.getName());

	private int id = 0;

	/**
	 * Passed to CustomerManager.delete to choose person or company deletion.
	 */
	private boolean isPerson = true;

	public DeleteCustomer(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteCustomer(AbstractHttpServlet servlet, String id, boolean isPerson) {

		super(servlet);

		this.id = Util.str2Int(id);
		this.isPerson = isPerson;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		User loginUser = super.getLoginUser(request);
		String userId = loginUser.userId;

		CustomerManager manager = new CustomerManager();
		try {

			manager.delete(this.id, this.isPerson, userId, loginUser.companyId);

			BackgroundThreadManager threadManager = BackgroundThreadManager
					.getInstance();
			// Only notified when delete returned without a DBException.
			threadManager.notifyDeleteCustomerThread();

		} catch (DBException e) {
			logger.warn(e);
		}

		// A failed delete is only logged, so the user lands on the list either way.
		response.sendRedirect(new StringBuilder(String.valueOf(request.getContextPath()))
				.append("/parties").toString());
	}

}
