/*
 * Loads total-customer-count rows for the logged-in user's company through
 * CustomerManager.getCustomerTotalNumInfo, stores them as the result request attribute and
 * forwards to totalCustomerNumXML.jsp. No request parameters are read.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowCustomerTotalNumChart extends AbstractAction{
	public ShowCustomerTotalNumChart(AbstractHttpServlet servlet){
		super(servlet);
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		
		CustomerManager manager = new CustomerManager();
		// The query is keyed by company id alone, so every user of the same company triggers the
		// same call.
		List<Map<String, Object>> result = manager.getCustomerTotalNumInfo(user.companyId);
		
		request.setAttribute("result", result);
		
		request.getRequestDispatcher("/totalCustomerNumXML.jsp").forward(request, response);
	}
}
