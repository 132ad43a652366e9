/*
 * Reports whether a company name already exists in the logged-in user's company, as JSON result
 * "1" when it exists and "0" otherwise.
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class CheckCompanyNameIsExist extends AbstractAction {

	public CheckCompanyNameIsExist(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		String name = Util.getURLParameter(request.getParameter("companyName"));
		
		CustomerManager manager = new CustomerManager();
		try {
			// The lookup is scoped by the user's companyId, so the same name under another company
			// does not count.
			boolean result = manager.isExistCompanyName(user.companyId, name);
			jsonObject.put("result", result==true?"1":"0");
		} catch (DBException e) {
			// A database error is reported as "0", the same as a name that is free, so the client
			// cannot tell the two apart.
			jsonObject.put("result", "0");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
