/*
 * Links customers to deals and removes those links for logged-in users, driven by the operation
 * parameter on a bare path. "new" runs the add action from getAddAction, and "delete" runs
 * DeleteDealCustomer, which takes no id from the path. Requests with extra path segments go to the
 * base servlet's doGet.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddDealCustomer;
import com.evberel.webapi.sub.DeleteDealCustomer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DealCustomer extends AbstractHttpServlet {
	private static final long serialVersionUID = -8435071897869005420L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		try {
			// Every outcome on the bare path returns here, so the base doGet never runs. A missing
			// or unknown operation leaves action null, and the request ends with nothing written.
			if (param == null || param.length == 0) {
				String operation = Util.getURLParameter(request.getParameter("operation"));
				
				AbstractAction action = null;
				
				if ( "new".equals(operation) ) {
					action = getAddAction();
				} else if ( "delete".equals(operation) ) {
					action = new DeleteDealCustomer(this);
				}
				
				if ( action == null ) {
					return;
				}
				
				action.parse(request, response);
				
				return;
			}
		} catch ( NotFoundException e ) {
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		
		super.doGet(request, response);
	}
	
	@Override
	protected AbstractAction getAddAction() {
		return new AddDealCustomer(this);
	}

	/**
	 * Deletion goes through the operation parameter in doGet rather than this id-based hook.
	 */
	@Override
	protected AbstractAction getDeleteAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getListAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return null;
	}

	@Override
	protected String getTagkey() {
		return "dealCustomer";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

}
