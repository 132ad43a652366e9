/*
 * Serves the won-deals chart data. It reads the chart type and a date range, asks DealManager for
 * the won-deal rows of the signed-in user's company, and forwards those rows to the JSP that
 * renders them as chart XML.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.DealManager;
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

/**
 * 显示赢单详情图表细节
 *
 */
public class ShowWonDealChart extends AbstractAction {

	/**
	 * constructor
	 * @param servlet
	 */
	public ShowWonDealChart(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		// The company id comes from the logged-in user, so only that company's deals are queried.
		User user = super.getLoginUser(request);
		int type = Util.getURLIntParameter(request.getParameter("type"));
		Date startDate = Util.str2Date(request.getParameter("startDate"));
		Date endDate = Util.str2Date(request.getParameter("endDate"));
		DealManager manager = new DealManager();
		List<Map<String,Object>> result = manager.getWonDealsInfo(user.companyId,type,startDate,endDate);
		// A forward keeps the same request object, so the list reaches the JSP through this
		// attribute.
		request.setAttribute("result", result);
		request.getRequestDispatcher("/wonDealChartXML.jsp").forward(request, response);
	}


}
