/*
 * Gets chart rows from CustomerManager.getContactCustomerNum for the user's company, a type and a
 * date range. It stores them as the result attribute and forwards to customerChartXML.jsp.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowCustomerChart extends AbstractAction{
	public ShowCustomerChart(AbstractHttpServlet servlet){
		super(servlet);
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		
		int type = Util.getURLIntParameter(request.getParameter("type"));
		// Both dates come from Util.str2Date applied to the raw parameter strings.
		Date startDate = Util.str2Date(request.getParameter("startDate"));
		Date endDate = Util.str2Date(request.getParameter("endDate"));
		
		CustomerManager manager = new CustomerManager();
		// This is the four-argument overload keyed by company id; the JSON count action calls the
		// one that takes only a user id.
		List<Map<String, Object>> result = manager.getContactCustomerNum(user.companyId, type, startDate, endDate);
		
		request.setAttribute("result", result);
		
		request.getRequestDispatcher("/customerChartXML.jsp").forward(request, response);
	}
}
