/*
 * Shares customers with the users named in a comma-separated ShareIds list and reports the result
 * as JSON. When selectAll is "1", it rebuilds the customer filter from request parameters and has
 * CustomerManager apply the share to the matching customers, once per share id. Otherwise it
 * shares each id in CustomerIds with each share id. Every branch writes one JSON object, then
 * flushes and closes the writer and returns.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 添加联系客户共享
 */
public class AddCustomerShare  extends AbstractAction{
	
	/**
	 * 构造函数
	 * @param servlet
	 */
	public AddCustomerShare(AbstractHttpServlet servlet)
	{
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException 
	{				
		User loginUser = this.getLoginUser(request);
		String userId = loginUser.userId;
		//json输出结果         
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		String customerIds = Util.getURLParameter(request.getParameter("CustomerIds"));
		String shareIds = Util.getURLParameter(request.getParameter("ShareIds"));
		String selectAll = Util.getURLParameter(request.getParameter("selectAll"));

		// A blank ShareIds ends the request early with error "0" and a count of 0, before either
		// branch runs.
		if(shareIds == null ||  shareIds.trim().length() == 0) {
			jsonObject.put("error", "0");
			jsonObject.put("addShareNum", 0);
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
		String  arrayShareIds[] = shareIds.split(",");

		//按条件全选
		if("1".equals(selectAll)) {
			if(shareIds == null ||  shareIds.trim().length() == 0){
				jsonObject.put("error", "0");
				jsonObject.put("addShareNum", 0);
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}
			//筛选条件字段
			int visible = Util.getURLIntParameter(request.getParameter("Visible"));
			// The requested PermissionsId goes through getPermissionsIdFilter with the logged-in
			// user before it is used as a filter.
			String permissionsId = super.getPermissionsIdFilter(loginUser, Util.getURLParameter(request.getParameter("PermissionsId")));
			String tagIds = Util.getURLParameter(request.getParameter("TagIds"));
			int customerType = Util.getURLIntParameter(request.getParameter("CustomerType"));
			int notContactType = Util.getURLIntParameter(request.getParameter("NotContactType"));
			String categoryIds = Util.getURLParameter(request.getParameter("CategoryIds"));
			int groupId = Util.getURLIntParameter(request.getParameter("GroupId"));
			List<String[]> filterList = new ArrayList<>();
			Enumeration paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				String paramName = (String) paramNames.nextElement();
				String paramValue = Util.getURLParameter(request.getParameter(paramName));

				if (!paramName.contains("_") || paramValue == null || paramValue.trim().length() == 0)
					continue;

				// Filter parameters need exactly two underscores: a name a_b_c with value v
				// becomes {"a", "b", "v"}, and the third name part is dropped.
				String[] array = paramName.split("_");

				if (array.length != 3)
					continue;

				String[] filters = new String[3];
				filters[0] = array[0];
				filters[1] = array[1];
				filters[2] = paramValue;
				filterList.add(filters);
			}
			int result = 0;
			CustomerManager customerManager = new CustomerManager();
			for (int i=0; i<arrayShareIds.length; i++) {
				// Each pass overwrites result, so addShareNum carries the value returned for the
				// last share id.
				result = customerManager.addShareSelectAll(loginUser.companyId, categoryIds, visible, permissionsId, tagIds, customerType, groupId, notContactType, filterList, userId, arrayShareIds[i]);
			}
			jsonObject.put("error", "0");
			jsonObject.put("addShareNum", result);
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}

		//按选中的客户添加共享
		if(customerIds == null || customerIds.trim().length() == 0){
			jsonObject.put("error", "1");
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
		String  customerId[] = customerIds.split(",");
		// Splitting can still yield no ids, e.g. CustomerIds "," gives an empty array, which is
		// reported as error "1".
		if(customerId == null || customerId.length == 0){
			jsonObject.put("error", "1");
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
		CustomerManager customerManager = new CustomerManager();

		// Every customer is paired with every share id, e.g. 2 customers and 3 share ids give 6
		// addShare calls, while addShareNum reports 2, the customer count.
		for(int i=0; i<customerId.length; i++) {
			for(int j=0; j<arrayShareIds.length; j++) {
				customerManager.addShare(Util.str2Int(customerId[i]), userId, arrayShareIds[j]);
			}
		}
		jsonObject.put("error", "0");
		jsonObject.put("addShareNum", customerId.length);
		out.println(jsonObject);
		out.flush();
		out.close();
		return;
	}
}
