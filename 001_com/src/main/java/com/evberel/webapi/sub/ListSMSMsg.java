/*
 * Returns SMS messages as JSON, either for a single person or for a whole company, depending on
 * how the two customer id parameters relate. The content type, writer and JSON object are set up
 * before the query, so success and failure both print through the same object. On failure that
 * object carries only "error":"1" and has no "smsMsgs" key.
 */
package com.evberel.webapi.sub;

import com.evberel.db.SMSMessageManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ListSMSMsg extends AbstractAction {
	public ListSMSMsg(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {

		int customerId = Util.getURLIntParameter(request
				.getParameter("customerId"));

		int parentCustomerId = Util.getURLIntParameter(request
				.getParameter("parentCustomerId"));

		boolean isPeople = true;

		// Equal ids mean the customer is itself the company: customerId=5 with parentCustomerId=5
		// reads company messages for 5, while customerId=7 with parentCustomerId=5 reads person
		// messages for 7.
		if (customerId == parentCustomerId) {
			isPeople = false;
		}

		SMSMessageManager manager = new SMSMessageManager();

		List<Map<String, Object>> result = null;
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		try {
			if (isPeople) {
				result = manager.getPeopleSMSMsg(customerId);
			} else {
				result = manager.getCompanySMSMsg(parentCustomerId);
			}
			jsonObject.put("error", "0");
			jsonObject.put("smsMsgs", result);
		} catch (DBException e) {
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
