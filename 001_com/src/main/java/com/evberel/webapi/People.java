/*
 * Handles GET requests under /people. After the login check, a path of the form id/duplicates/id
 * merges two people, and every other path goes to the base class, which builds its actions through
 * the factory methods below. The add and update routes share AddUpdatePeople, and only the update
 * form receives an id.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddUpdatePeople;
import com.evberel.webapi.sub.ConfirmDestroyCustomer;
import com.evberel.webapi.sub.DeleteCustomer;
import com.evberel.webapi.sub.MergeCustomer;
import com.evberel.webapi.sub.ShowNewPeople;
import com.evberel.webapi.sub.ShowPeople;
import com.evberel.webapi.sub.ShowUpdatePeople;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the people routes under "/people": merging duplicates here, everything else through
 * the base class's generic dispatch.
 */
public class People extends AbstractHttpServlet {
	private static final long serialVersionUID = 2871635593720845135L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}

		String[] param = ParameterUtil.getParameters(request.getRequestURI(), this.getTagkey());
		// "<old>/duplicates/<new>" merges one person into another
		if (param != null && param.length == 3 && "duplicates".equals(param[1])) {
			// Non-numeric ids become 0 through str2Int instead of failing here.
			MergeCustomer action = new MergeCustomer(this, Util.str2Int(param[0]), Util.str2Int(param[2]), true);
			try {
				action.parse(request, response);
			} catch (NotFoundException e) {
				// A merge that cannot find a person answers with the shared error page.
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			}
			return;
		}

		super.doGet(request, response);
	}

	@Override
	protected String getTagkey() {
		return "/people";
	}

	@Override
	protected AbstractAction getAddAction() {
		return new AddUpdatePeople(this);
	}

	@Override
	protected AbstractAction getListAction() {
		// There is no list action, so the base class receives null for the bare /people path.
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return new ShowNewPeople(this);
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new AddUpdatePeople(this, id);
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return new ConfirmDestroyCustomer(this, id, true);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteCustomer(this, id, true);
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return new ShowPeople(this, id);
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return new ShowUpdatePeople(this, id);
	}
}
