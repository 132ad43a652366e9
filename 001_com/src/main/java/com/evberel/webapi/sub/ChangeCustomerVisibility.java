/*
 * Moves customers to a new visibility and responsible-user value (ChangeVisible,
 * ChangePermissionsId) and writes a JSON reply. Select-all mode passes request filters to
 * CustomerManager.changeAllVisibility and reports updateNum. The other mode updates each paired id
 * from Types and CustomerIds through changeVisibility and reports updateIds. Before either update
 * runs, isOverMaxCompanyNum checks whether the target user's current company count plus the number
 * being moved would pass that user's stored limit; if so the reply is error "2" and nothing
 * changes. Error "1" means bad input lists or at least one failed update.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.db.UserManager;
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

public class ChangeCustomerVisibility extends AbstractAction {

	public ChangeCustomerVisibility(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User loginUser = super.getLoginUser(request);
		String userId = loginUser.userId;
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		String changePermissionsId = Util.getURLParameter(request.getParameter("ChangePermissionsId"));
		int changeVisible = Util.getURLIntParameter(request.getParameter("ChangeVisible"));
		String types = Util.getURLParameter(request.getParameter("Types"));
		String customerIds = Util.getURLParameter(request.getParameter("CustomerIds"));
		
		String selectAll = Util.getURLParameter(request.getParameter("selectAll"));
		
		if ("1".equals(selectAll)){ //全选
			// In this mode the limit check uses the client-sent totalNums, not a count of the
			// customers the filters actually match.
			int totalNums = Util.getURLIntParameter(request.getParameter("totalNums"));
			if (isOverMaxCompanyNum(changePermissionsId, totalNums)){
				jsonObject.put("error", "2");
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}
			
			int visible = Util.getURLIntParameter(request.getParameter("Visible"));
			String permissionsId = super.getPermissionsIdFilter(loginUser, Util.getURLParameter(request.getParameter("PermissionsId")));
			String tagIds = Util.getURLParameter(request.getParameter("TagIds"));
			int customerType = Util.getURLIntParameter(request.getParameter("CustomerType"));
			int notContactType = Util.getURLIntParameter(request.getParameter("NotContactType"));
			String categoryIds = Util.getURLParameter(request.getParameter("CategoryIds"));
			int groupId = Util.getURLIntParameter(request.getParameter("GroupId"));
			
			List<String[]> filters = new ArrayList<String[]>();
			
			// Filters are built the same way as in the next-contact-date action. "cftb_161_10=abc"
			// becomes {"cftb","161","abc"}, and names without exactly three parts are skipped.
			Enumeration paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()){
				String paramName = (String)paramNames.nextElement();
				String paramValue = Util.getURLParameter(request.getParameter(paramName));
				if (paramName.contains("_") && paramValue!=null && paramValue.trim().length()!=0){
					//筛选字段，cftb_161_10 ，cftb_表名_视图id
					String [] splitValue = paramName.split("_");
					if (splitValue.length !=3){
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
			int result = manager.changeAllVisibility(changeVisible, categoryIds, 
					changePermissionsId, loginUser.userId, loginUser.companyId, visible,
					permissionsId, tagIds, customerType, groupId, notContactType, filters);
			jsonObject.put("error", "0");
			jsonObject.put("updateNum", result);
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
			
		}else{
		
			if (customerIds == null || customerIds.trim().length()==0
					|| types == null || types.trim().length()==0){
				jsonObject.put("error", "1");
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			} 
			
			String[] customerType = types.split(",");
			String[] customerId = customerIds.split(",");
			if (customerType == null || customerId == null || customerType.length!=customerId.length){
				jsonObject.put("error", "1");
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}
			
			// The limit check counts every listed id, including entries typed "1".
			if (isOverMaxCompanyNum(changePermissionsId, customerId.length)){
				jsonObject.put("error", "2");
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}
			
			List<String> updateCustomerIds = new ArrayList<String>();
			// The reply starts as error "0", so a single failing id turns it to "1" while the
			// other ids are still attempted. Entries typed "1" are not skipped here; they are
			// passed on with isPerson true.
			jsonObject.put("error", "0");
			CustomerManager manager = new CustomerManager();
			for (int i=0;i<customerId.length;i++){
				boolean isPerson = "1".equals(customerType[i])?true:false;
				try {
					int result = manager.changeVisibility(Util.str2Int(customerId[i]), changeVisible,
							changePermissionsId, isPerson, userId);
					// Any result of 1 or more marks the id as updated.
					if (result>=1){
						updateCustomerIds.add(customerId[i]);
					}
				} catch (DBException e) {
					e.printStackTrace();
					jsonObject.put("error", "1");
				} catch (SQLException e) {
					e.printStackTrace();
					jsonObject.put("error", "1");
				}
			}
			
			jsonObject.put("updateIds", updateCustomerIds.toArray());
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}



	}

	/**
	 * 判断用户的公司数量是否超出了上限值
	 * @param userId 负责人id（可以是多个用户）
	 * @param addNum 要增加的数量
	 * @return 超出上限时返回true
	 */
	private boolean isOverMaxCompanyNum(String userId, int addNum){
		// With no target user there is nothing to cap, so the change is allowed.
		if (userId == null || userId.length()==0){
			return false;
		}
		
		UserManager userManager = new UserManager();
        String extValue = null;
		try {
			// Extended info of type 2 is read as the limit. A database exception is only printed,
			// which leaves extValue null for the conversion below.
			extValue = userManager.getExtInfoByType(userId, 2);
		} catch (DBException e1) {
			e1.printStackTrace();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		int maxCompanyNum = Util.str2Int(extValue);
		// A limit of zero or less means no cap. With a limit of 100 and 95 current companies,
		// adding 6 gives 101 and is refused, while adding 5 gives exactly 100 and is allowed.
		if (maxCompanyNum>0){
			CustomerManager customerManager = new CustomerManager();
			int currentCompanyNum = customerManager.getUserCompanyNum(userId);
			if (maxCompanyNum<(currentCompanyNum+addNum)){
				return true;
			}
		}
		
		return false;
	}
}
