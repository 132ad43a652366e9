/*
 * Serves the customer field settings for logged-in users under /customerfield. A bare path lists
 * the fields, operation=sort saves their order, and anything else goes to the base servlet's
 * doGet. The hooks below supply add, update and delete actions, and every other hook returns null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddCustomerField;
import com.evberel.webapi.sub.DeleteCustomerField;
import com.evberel.webapi.sub.ListCustomerFiled;
import com.evberel.webapi.sub.UpdateCustomerField;
import com.evberel.webapi.sub.UpdateCustomerFieldSort;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomerField extends AbstractHttpServlet {
	private static final long serialVersionUID = 8903357261317338831L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		try {
			// The operation parameter goes through Util.getURLParameter before it is compared.
			// Blank means list, "sort" means reorder, and other values reach the base doGet.
			if (param == null || param.length == 0) {
				String operation = Util.getURLParameter(request.getParameter("operation"));
				if ( operation == null || operation.trim().length() == 0 ) {
					new ListCustomerFiled(this).parse(request, response);
					return;
				} else if ( "sort".equals(operation) ) {
					new UpdateCustomerFieldSort(this).parse(request, response);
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
		return new AddCustomerField(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteCustomerField(this, id);
	}

	/**
	 * Listing happens only through the bare-path branch in doGet.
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
		return "/customerfield";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateCustomerField(this, id);
	}

}
