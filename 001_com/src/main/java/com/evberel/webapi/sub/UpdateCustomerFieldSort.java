/*
 * Reorders customer fields from an order parameter of key=id pairs joined by &, giving each
 * well-formed pair the next sort position from 0 upward through updateSort. The JSON reply sets
 * error to 0 unconditionally, and no cached data is reloaded.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerFieldManager;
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

public class UpdateCustomerFieldSort extends AbstractAction {

	public UpdateCustomerFieldSort(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		String order = Util.getURLParameter(request.getParameter("order"));
		CustomerFieldManager fieldmanager = new CustomerFieldManager();
		User loginUser = super.getLoginUser(request);
		int sort = 0;
		if (order != null && order.trim().length() > 0) {
			// Example: order f=12&&f=5 skips the empty middle piece, so field 12 gets sort 0 and
			// field 5 gets sort 1.
			String[] pairs = order.split("&");
			for (String pair : pairs) {
				if (pair.trim().length() == 0) {
					continue;
				}
				String[] keyValue = pair.split("=");
				// Pairs without exactly one = are skipped without using up a sort position.
				if (keyValue.length != 2) {
					continue;
				}
				int fieldId = Util.str2Int(keyValue[1]);
				fieldmanager.updateSort(fieldId,sort,loginUser.userId);
				sort++;
			}
		}
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("error", "0");
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
