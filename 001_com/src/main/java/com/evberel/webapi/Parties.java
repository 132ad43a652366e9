/*
 * Routes GET requests under /parties to one action each, after redirecting users who are not
 * logged in to the sign-in page. A single path segment selects search or export. With no segment,
 * the operation parameter selects a bulk or lookup action, and a missing operation shows the
 * customer list. A chosen action receives the request through parse. Other requests go to the base
 * class, which gets the company-name list action here and null for every per-id action.
 */
package com.evberel.webapi;

import com.evberel.config.Const;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddCustomerShare;
import com.evberel.webapi.sub.ChangeCustomerCategory;
import com.evberel.webapi.sub.ChangeCustomerNextContactDate;
import com.evberel.webapi.sub.ChangeCustomerVisibility;
import com.evberel.webapi.sub.DeleteCustomerShare;
import com.evberel.webapi.sub.DeleteCustomers;
import com.evberel.webapi.sub.ExportCustomer;
import com.evberel.webapi.sub.ListAllCustomers;
import com.evberel.webapi.sub.ListCompanyName;
import com.evberel.webapi.sub.ListCompanyPeoples;
import com.evberel.webapi.sub.ListCustomerExtInfo;
import com.evberel.webapi.sub.ListCustomers;
import com.evberel.webapi.sub.ListCustomersTags;
import com.evberel.webapi.sub.ListLastCustomer;
import com.evberel.webapi.sub.ListName;
import com.evberel.webapi.sub.ShowContactCustomerNum;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the customer list under "/parties": the list page, its search and export, and the
 * bulk and lookup operations (?operation=...) on companies and people together.
 */
public class Parties extends AbstractHttpServlet {
	private static final long serialVersionUID = -4402935361094557317L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}

		// The URI segments after "/parties" come back as an array, and null or empty means the
		// bare list URL.
		String[] param = ParameterUtil.getParameters(request.getRequestURI(), this.getTagkey());
		String operation = Util.getURLParameter(request.getParameter("operation"));
		AbstractAction action = null;
		// A single segment that equals the search or export constant selects that action, whatever
		// the operation parameter says.
		if (param != null && param.length == 1 && Const.OPERATION_SEARCH.equals(param[0])) {
			action = new ListAllCustomers(this);
		} else if (param != null && param.length == 1 && Const.OPERATION_EXPORT.equals(param[0])) {
			action = new ExportCustomer(this);
		} else if (param == null || param.length == 0) {
			if (Const.OPERATION_DELETE.equals(operation)) {
				action = new DeleteCustomers(this);
			} else if (Const.OPERATION_ADDSHARE.equals(operation)) {
				action = new AddCustomerShare(this);
			} else if (Const.OPERATION_REMOVESHARE.equals(operation)) {
				action = new DeleteCustomerShare(this);
			} else if (Const.OPERATION_CHANGECATEGORY.equals(operation)) {
				action = new ChangeCustomerCategory(this);
			} else if (Const.OPERATION_CHANGEVISIBILITY.equals(operation)) {
				action = new ChangeCustomerVisibility(this);
			} else if (Const.OPERATION_CHANGENEXTCONTACTDATE.equals(operation)) {
				action = new ChangeCustomerNextContactDate(this);
			} else if (Const.OPERATION_TAGS.equals(operation)) {
				action = new ListCustomersTags(this);
			} else if (Const.OPERATION_EXTINFO.equals(operation)) {
				action = new ListCustomerExtInfo(this);
			} else if (Const.OPERATION_PEOPLES.equals(operation)) {
				action = new ListCompanyPeoples(this);
			} else if (Const.OPERATION_LAST.equals(operation)) {
				action = new ListLastCustomer(this);
			} else if (Const.OPERATION_NAME.equals(operation)) {
				action = new ListName(this);
			} else if (Const.OPERATION_NOTICE.equals(operation)) {
				action = new ShowContactCustomerNum(this);
			} else if (operation == null) {
				action = new ListCustomers(this);
			}
		}
		if (action != null) {
			try {
				action.parse(request, response);
			} catch (NotFoundException e) {
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			}
			// Returning here stops the base class from handling the same request a second time.
			return;
		}

		// Paths with other segments, and unknown operations, are left to the generic dispatch of
		// the base class.
		super.doGet(request, response);
	}

	@Override
	protected String getTagkey() {
		return "/parties";
	}

	@Override
	protected AbstractAction getListAction() {
		return new ListCompanyName(this);
	}

	@Override
	protected AbstractAction getAddAction() {
		// This servlet supplies null for the add page, add, show, update and delete routes, so the
		// base class gets no handler for them here.
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return null;
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return null;
	}
}
