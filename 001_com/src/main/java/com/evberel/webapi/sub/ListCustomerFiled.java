/*
 * Loads all customer fields for the login user's company and forwards to customerFields.jsp with
 * the list in the customerfield request attribute.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerFieldManager;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ListCustomerFiled extends AbstractAction {
	private static Logger logger = Logger.getLogger(ListCustomerFiled.class.getName());
	
	public ListCustomerFiled(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(req);
		CustomerFieldManager manager = new CustomerFieldManager();
		try {
			List<Map<String, Object>> result = manager.listAll(user.companyId);
			req.setAttribute("customerfield", result);
			req.getRequestDispatcher("/customerFields.jsp").forward(req, res);
		} catch (Exception e) {
			logger.warn("get customer filed failed", e);
			throw new NotFoundException();
		}
	}
}
