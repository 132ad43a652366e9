/*
 * Answers a customer-name lookup for a search term with a JSON array from CustomerManager. It
 * passes the login user's company, admin flag and user id, plus a numeric type and a flag for
 * requests that come from deals.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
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

import net.sf.json.JSONArray;

public class ListCustomerName extends AbstractAction {

	public ListCustomerName(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		res.setContentType("text/html;charset=utf-8");
		User user = super.getLoginUser(req);
		PrintWriter out = res.getWriter();
		JSONArray jsonArray = new JSONArray();
		String term = Util.getURLParameter(req.getParameter("term"));
		// type is parsed with str2Int straight from the raw parameter, unlike term; isFromDeals is
		// true only when the raw parameter is exactly "1", and any other value or a missing one
		// means false.
		int type = Util.str2Int(req.getParameter("type"));
		//是否来自交易计划
		boolean isFromDeals = "1".equals(req.getParameter("isFromDeals"));
		CustomerManager manager = new CustomerManager();
		int companyId = super.getLoginUser(req).companyId;
		try {
			jsonArray = JSONArray.fromObject(manager
					.getCustomerName(companyId, term, user.isAdmin, user.userId, type, isFromDeals));
		} catch (DBException e) {
			e.printStackTrace();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		out.println(jsonArray);
		out.flush();
		out.close();
	}
}
