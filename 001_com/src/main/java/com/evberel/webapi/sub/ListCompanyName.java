/*
 * Answers a company-name lookup for a search term with a JSON array from CustomerManager, limited
 * by the login user's company, admin flag and user id.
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

public class ListCompanyName extends AbstractAction {

	public ListCompanyName(AbstractHttpServlet httpServlet) {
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
		CustomerManager manager = new CustomerManager();
		// The login user is fetched a second time here, from the same request, only to read
		// companyId.
		int companyId = super.getLoginUser(req).companyId;
		try {
			jsonArray = JSONArray.fromObject(manager
					.getCompanyName(companyId, term, user.isAdmin, user.userId));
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
