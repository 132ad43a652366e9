/*
 * Serves the deal category settings for logged-in users under /dealcategory. The bare path lists
 * categories, operation=sort saves a new order, and every other request goes to the base servlet's
 * doGet. The hooks below give the base class add, update and delete actions, and every remaining
 * hook returns null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddDealCategory;
import com.evberel.webapi.sub.DeleteDealCategory;
import com.evberel.webapi.sub.ListDealCategory;
import com.evberel.webapi.sub.UpdateDealCategory;
import com.evberel.webapi.sub.UpdateDealCatogorySort;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DealCategory extends AbstractHttpServlet {
	private static final long serialVersionUID = -7782130824884265691L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		try {
			// A blank or missing operation lists and "sort" reorders. Any other value leaves the
			// try block and reaches the base doGet.
			if (param == null || param.length == 0) {
				String operation = Util.getURLParameter(request.getParameter("operation"));
				if ( operation == null || operation.trim().length() == 0 ) {
					new ListDealCategory(this).parse(request, response);
					return;
				} else if ( "sort".equals(operation) ) {
					new UpdateDealCatogorySort(this).parse(request, response);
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
		return new AddDealCategory(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteDealCategory(this, id);
	}

	/**
	 * The bare-path listing in doGet is used instead of this hook.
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
		return "/dealcategory";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateDealCategory(this, id);
	}

}
