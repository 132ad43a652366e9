/*
 * Prepares the edit page for one person-type customer record. It loads the customer by numeric id
 * and rejects a missing record, or one whose type is not 1, with NotFoundException. It then checks
 * view rights against the login user and the company's user list, attaches the company's people
 * fields and the record, and forwards to the edit page. A database failure in the main lookup
 * forwards to the error page instead.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowUpdatePeople extends AbstractAction {

	private int id = 0;
	
	public ShowUpdatePeople(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public ShowUpdatePeople(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		CustomerManager customermanager = new CustomerManager();
		try {
			CustomerInfo customerInfo = customermanager.getCustomerInfo(id, false);
			if (customerInfo == null) {
				throw new NotFoundException();
			}
			// Type 1 is the only kind this page edits; any other type is reported as not found,
			// the same as a missing record.
			if (1 != customerInfo.type) {
				throw new NotFoundException();
			}
			User loginUser = super.getLoginUser(request);
			
			// The rights check uses the user list of the company that getCompany returns; without
			// view right the request is forwarded, not redirected, to the error page.
			if(!customerInfo.hasViewRight(loginUser, super.getCompany(loginUser.companyId).users)){
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			}
			
			CustomerFieldManager fieldmanager = new CustomerFieldManager();
			try {
				// A failed field lookup is only printed: the page still renders, just without the
				// fields attribute.
				List<Map<String, Object>> fields = fieldmanager.list(loginUser.companyId, Const.CUSTOMER_FIELD_TYPE_PEOPLE);
				request.setAttribute("fields", fields);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			request.setAttribute("customerInfo", customerInfo);
			request.getRequestDispatcher("/people_modify.jsp").forward(request, response);
		} catch (DBException e) {
			e.printStackTrace();
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
		}
	}

}
