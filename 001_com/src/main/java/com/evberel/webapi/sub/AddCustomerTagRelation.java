/*
 * Attaches one tag to customers for the logged-in user's company, in one of three ways: every
 * customer matched by filter parameters (selectAll "1"), the customers listed in CustomerIds (Type
 * "1"), or the single customer in CustomerId. The filtered way first asks CustomerManager for the
 * matching customers and then hands that list to TagManager. The other two ways go straight to
 * TagManager. Each way writes a JSON object whose "error" is "0" on success and "1" otherwise,
 * plus fields that depend on the way.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.db.TagManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class AddCustomerTagRelation extends AbstractAction {
	private static Logger logger = Logger.getLogger(AddCustomerTagRelation.class.getName());

	public AddCustomerTagRelation(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		int tagId = Util.getURLIntParameter(request.getParameter("TagId"));
		int customerId = Util.getURLIntParameter(request.getParameter("CustomerId"));
		String type = Util.getURLParameter(request.getParameter("Type"));
		String customerIds = Util.getURLParameter(request.getParameter("CustomerIds"));
		String selectAll = Util.getURLParameter(request.getParameter("selectAll"));

		User loginUser = super.getLoginUser(request);
		String userId = loginUser.userId;
		int companyId = loginUser.companyId;
		// The content type must be set before getWriter is called, or the writer is not created
		// with UTF-8 encoding.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		// This branch writes and closes its own response and then returns, so the Type and
		// single-customer handling below never runs when selectAll is "1".
		if ("1".equals(selectAll)) {
			int visible = Util.getURLIntParameter(request.getParameter("Visible"));
			String permissionsId = super.getPermissionsIdFilter(loginUser, Util.getURLParameter(request.getParameter("PermissionsId")));
			String tagIds = Util.getURLParameter(request.getParameter("TagIds"));
			int customerType = Util.getURLIntParameter(request.getParameter("CustomerType"));
			int notContactType = Util.getURLIntParameter(request.getParameter("NotContactType"));
			String categoryIds = Util.getURLParameter(request.getParameter("CategoryIds"));
			int groupId = Util.getURLIntParameter(request.getParameter("GroupId"));

			// Filter parameters are named "field_operator_x"; each becomes {field, operator, value}
			List<String[]> filters = new ArrayList<String[]>();
			Enumeration paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				String paramName = (String) paramNames.nextElement();
				String paramValue = Util.getURLParameter(request.getParameter(paramName));
				// For example, a parameter named "city_eq_1" with value "Paris" becomes {"city",
				// "eq", "Paris"}. Names with two or four underscore parts are ignored, and so are
				// values that are blank after trimming.
				if (paramName.contains("_")) {
					if (paramValue != null && paramValue.trim().length() != 0) {
						String[] splitValue = paramName.split("_");
						// The third part of the name is dropped, and the request value takes its
						// place.
						if (splitValue.length == 3) {
							String[] filter = new String[3];
							filter[0] = splitValue[0];
							filter[1] = splitValue[1];
							filter[2] = paramValue;
							filters.add(filter);
						}
					}
				}
			}

			CustomerManager manager = new CustomerManager();
			List<Map<String, Object>> allCustomerIds = null;
			try {
				allCustomerIds = manager.getAllSelectedCustomerId(loginUser.companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters);
				// An empty list still reaches addAll; only a null list reports error "1".
				if (allCustomerIds != null) {
					TagManager tagManager = new TagManager();
					int result = tagManager.addAll(tagId, allCustomerIds, companyId, userId);
					jsonObject.put("error", "0");
					jsonObject.put("updateNum", result);
					// The tag id is returned as a one-element array, so the response holds a list
					// of tag ids.
					jsonObject.put("tagIds", new int[] { tagId });
				} else {
					// 查询客户失败
					jsonObject.put("error", "1");
				}
			} catch (DBException e) {
				jsonObject.put("error", "1");
				// The failure is logged, and the reply below still goes out with error "1".
				logger.warn("add tag failed", e);
			}
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}

		TagManager manager = new TagManager();
		try {
			if ("1".equals(type)) {
				// The CustomerIds string is passed as-is to the String overload of addAll. Success
				// needs at least one updated id back, and those ids are echoed to the caller.
				List<String> updateCustomerIds = manager.addAll(tagId, customerIds, companyId, userId);
				if (updateCustomerIds != null && updateCustomerIds.size() > 0) {
					jsonObject.put("error", "0");
					jsonObject.put("updateCustomerIds", updateCustomerIds.toArray());
				} else {
					jsonObject.put("error", "1");
				}

			} else {
				// Fallback for any Type other than "1": only CustomerId is tagged, and a count of
				// zero or less counts as failure.
				int num = manager.add(tagId, customerId, companyId, userId);
				if (num > 0) {
					jsonObject.put("error", "0");
				} else {
					jsonObject.put("error", "1");
				}
			}
		} catch (DBException e) {
			// A database failure in either remaining way gives only error "1", with no further
			// detail in the reply.
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
