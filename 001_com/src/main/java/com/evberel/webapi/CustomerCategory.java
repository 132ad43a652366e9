/*
 * Serves the customer category pages for logged-in users. A bare /customercategory request lists
 * categories, or saves a new order with operation=sort, and other requests go to the base
 * servlet's doGet. The hooks here give the base class add, update and delete actions, and the
 * show, list, add-page and confirm-destroy hooks return null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddCustomerCategory;
import com.evberel.webapi.sub.DeleteCustomerCategory;
import com.evberel.webapi.sub.ListCustomerCategory;
import com.evberel.webapi.sub.UpdateCustomerCategory;
import com.evberel.webapi.sub.UpdateCustomerCatogorySort;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomerCategory extends AbstractHttpServlet {
	private static final long serialVersionUID = -4704860501580542490L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		try {
			// Only the bare path is handled here. A blank or missing operation lists, "sort"
			// reorders, and any other operation value falls through to the base doGet.
			if (param == null || param.length == 0) {
				String operation = Util.getURLParameter(request.getParameter("operation"));
				if ( operation == null || operation.trim().length() == 0 ) {
					new ListCustomerCategory(this).parse(request, response);
					return;
				} else if ( "sort".equals(operation) ) {
					new UpdateCustomerCatogorySort(this).parse(request, response);
					return;
				}
			}
		} catch ( NotFoundException e ) {
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		
		super.doGet(request, response);
	}
	
	@Override
	protected AbstractAction getAddAction() {
		return new AddCustomerCategory(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteCustomerCategory(this, id);
	}

	/**
	 * The bare-path listing is handled in doGet, not through this hook.
	 */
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
		return "/customercategory";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateCustomerCategory(this, id);
	}

}
