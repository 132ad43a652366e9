/*
 * Moves customers into a category and answers with JSON. With selectAll set to "1", it applies the
 * change to every customer matching the list filters in one call and reports the count updated.
 * Otherwise it takes paired comma-separated type and id lists and changes each non-person entry
 * one at a time, returning the ids that changed. Errors in input give {"error":"1"}; success gives
 * "error" "0" plus a result.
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ChangeCustomerCategory extends AbstractAction {

	public ChangeCustomerCategory(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException, NotFoundException {
		User loginUser = getLoginUser(req);
		String userId = loginUser.userId;
		resp.setContentType("text/html;charset=utf-8");
		PrintWriter out = resp.getWriter();
		JSONObject jsonObject = new JSONObject();
		// Category to move customers into, applied in both modes.
		int categoryId = Util.getURLIntParameter(req.getParameter("CategoryId"));
		String types = Util.getURLParameter(req.getParameter("Types"));
		String customerIds = Util.getURLParameter(req.getParameter("CustomerIds"));
		String selectAll = Util.getURLParameter(req.getParameter("selectAll"));
		// Only the exact value "1" selects bulk mode; any other value uses the explicit id lists.
		if("1".equals(selectAll)){
			int visible = Util.getURLIntParameter(req.getParameter("Visible"));
			String permissionsId = super.getPermissionsIdFilter(loginUser, Util.getURLParameter(req.getParameter("PermissionsId")));
			String tagIds = Util.getURLParameter(req.getParameter("TagIds"));
			int customerType = Util.getURLIntParameter(req.getParameter("CustomerType"));
			int notContactType = Util.getURLIntParameter(req.getParameter("NotContactType"));
			String categoryIds = Util.getURLParameter(req.getParameter("CategoryIds"));
			int groupId = Util.getURLIntParameter(req.getParameter("GroupId"));
			List<String[]> filters = new ArrayList<String[]>();
			Enumeration paramNames = req.getParameterNames();
			while(paramNames.hasMoreElements()){
				String paramName = (String)paramNames.nextElement();
				String paramValue = Util.getURLParameter(req.getParameter(paramName));
				// Any non-blank parameter whose name contains an underscore is a candidate custom
				// filter.
				if(paramName.contains("_") && (paramValue != null && paramValue.trim().length() != 0)){
					// Only names splitting into exactly three parts are kept. The filter holds the
					// first two parts and the value, with the third part dropped. For example,
					// a_7_b=abc gives {"a","7","abc"}. "a_7_" splits into two parts because
					// trailing empties are dropped, so it is skipped.
					String[] splitValue = paramName.split("_");
					if(splitValue.length != 3){
						continue;
					}
					String[] filter = new String[3];
					filter[0] = splitValue[0];
					filter[1] = splitValue[1];
					filter[2] = paramValue;
					filters.add(filter);
				}
			}
			CustomerManager manager = new CustomerManager();
			// The permission filter is passed through getPermissionsIdFilter for the login user,
			// and the manager returns the number of rows changed.
			int result = manager.changeAllCategoryId(categoryId, categoryIds, loginUser.userId, loginUser.companyId, visible, permissionsId, tagIds, customerType, groupId,notContactType,filters);
			jsonObject.put("error", "0");
			jsonObject.put("updateNum", result);
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
			
		}else{
			// Blank Types or CustomerIds gives error "1" with no changes.
			if(customerIds == null || customerIds.trim().length() == 0 ||
					types == null || types.trim().length() == 0){
				jsonObject.put("error", "1");
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}
			String[] customerType = types.split(",");
			String[] customerId = customerIds.split(",");
			// The two lists are paired by position and must have the same count. For example,
			// "1,2" with "5,9,11" is rejected.
			if(customerType == null || customerId == null || customerType.length != customerId.length){
				jsonObject.put("error", "1");
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}
			List<String> updateCustomerIds = new ArrayList<String>();
			CustomerManager manager = new CustomerManager();
			for(int i=0;i<customerId.length;i++){
				// Entries whose type is "1" are skipped. With Types "1,2" and CustomerIds "5,9",
				// only 9 is attempted.
				boolean isPerson = "1".equals(customerType[i]);
				int result = -1;
				try {
					if(!isPerson){
						result = manager.changeCategoryId(Util.str2Int(customerId[i]), categoryId, userId);
						// An id is reported only when the manager reports at least one changed
						// row.
						if(result >= 1){
							updateCustomerIds.add(customerId[i]);
						}
					}
				} catch (DBException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			jsonObject.put("error", "0");
			jsonObject.put("updateIds", updateCustomerIds.toArray());
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
		
	}

}
