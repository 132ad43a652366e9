/*
 * Links a customer to an existing deal as a non-primary party and reports the outcome as JSON. A
 * return of 1 from DealManager.addDealCustomer is success. Any other value is reported as the link
 * already existing, together with a message for the user.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class AddDealCustomer extends AbstractAction {

	public AddDealCustomer(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		User loginUser = super.getLoginUser(request);

		int dealId = Util.getURLIntParameter(request.getParameter("DealId"));
		int customerId = Util.getURLIntParameter(request.getParameter("CustomerId"));
		String customerName = Util.getURLParameter(request.getParameter("CustomerName"));
		int customerType = Util.getURLIntParameter(request.getParameter("CustomerType"));
		// Customers linked here are never primary: the flag is fixed at 0.
		int primaryFlag = 0;
		int companyId = loginUser.companyId;

		DealManager manager = new DealManager();
		try {
			int result = manager.addDealCustomer(dealId, customerId, customerName, customerType, primaryFlag, companyId);
			// Only exactly 1 is success; 0 or any other count falls to the already-added branch.
			if (result == 1) {
				jsonObject.put("error", "0");
			} else {
				jsonObject.put("error", "1");
				// The message tells the user this party has already been added.
				jsonObject.put("msg", "该关联者已经添加");
			}
		} catch (DBException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
