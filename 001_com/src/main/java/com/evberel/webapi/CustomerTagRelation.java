/*
 * Adds customer tag relations when a bare /customerTag request carries operation=new. All other
 * requests, including deletes, go to the base servlet's doGet, which gets
 * DeleteCustomerTagRelation from the delete hook, and the remaining hooks return null.
 */
package com.evberel.webapi;

import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddCustomerTagRelation;
import com.evberel.webapi.sub.DeleteCustomerTagRelation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomerTagRelation extends AbstractHttpServlet {
	private static final long serialVersionUID = -4920193342573676329L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			// The sign-in redirect carries the requested URI as a url parameter. getRequestURI
			// excludes the query string, so that part of the request is not carried over.
			response.sendRedirect(request.getContextPath() + "/signin" + "?url=" + request.getRequestURI());
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		if ( param == null || param.length == 0 ) {
			String operation = Util.getURLParameter(request.getParameter("operation"));
			// Any other or missing operation falls through to the base doGet.
			if ( "new".equals(operation) ) {
				new AddCustomerTagRelation(this).parse(request, response);
				return;
			}
		}
		
		super.doGet(request, response);
	}
	
	@Override
	protected AbstractAction getAddAction() {
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteCustomerTagRelation(this, id);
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
		return "/customerTag";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

}
