/*
 * Returns, as JSON, the list that CustomerManager.getLastContactCustomer gives for the logged-in
 * user's userId. The reply holds error "0" with the list under customers, or error "1" when the
 * lookup fails.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ListLastCustomer extends AbstractAction {
	private static Logger logger = Logger.getLogger(ListLastCustomer.class
			.getName());

	public ListLastCustomer(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		CustomerManager manager = new CustomerManager();
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		try {
			List<Map<String, Object>> result = manager
					.getLastContactCustomer(user.userId);
			jsonObject.put("error", "0");
			jsonObject.put("customers", result);
		} catch (Exception e) {
			// The catch takes any exception, checked or runtime, raised while reading userId or
			// running the lookup, so such a failure still ends in a JSON reply with error "1".
			jsonObject.put("error", "1");
			logger.warn(e);
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
