/*
 * Deletes customers and answers with a JSON object holding "error" and, on success, "deleteNum".
 * With selectAll "1", it collects the same filter parameters as the share-removal action,
 * including three-part underscore names, and calls CustomerManager.deleteSelectAll for the login
 * user's company. Otherwise it pairs each entry of the comma-separated Types with the CustomerIds
 * entry at the same position and deletes the customers one at a time. After either deletion path
 * it calls notifyDeleteCustomerThread on the BackgroundThreadManager instance before writing the
 * reply.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.thread.BackgroundThreadManager;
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
 * 删除客户
 * 输入参数：Types,CustomerIds，或selectAll及筛选条件
 */
public class DeleteCustomers extends AbstractAction {

	public DeleteCustomers(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User loginUser = super.getLoginUser(request);
		// userId is passed to each single-customer delete in the id-list branch.
		String userId = loginUser.userId;
		
		response.setContentType("text/html;charset=utf-8"); 
		PrintWriter out = response.getWriter(); 
		
		JSONObject jsonObject = new JSONObject();
		String Types = Util.getURLParameter(request.getParameter("Types"));
		String CustomerIds = Util.getURLParameter(request.getParameter("CustomerIds"));

		String selectAll = Util.getURLParameter(request.getParameter("selectAll"));

		if("1".equals(selectAll) ){
			int Visible = Util.getURLIntParameter(request.getParameter("Visible"));
			String PermissionsId = super.getPermissionsIdFilter(loginUser, Util.getURLParameter(request.getParameter("PermissionsId")));
			String TagIds = Util.getURLParameter(request.getParameter("TagIds"));
			int CustomerType = Util.getURLIntParameter(request.getParameter("CustomerType"));
			int NotContactType = Util.getURLIntParameter(request.getParameter("NotContactType"));
			String CategoryIds = Util.getURLParameter(request.getParameter("CategoryIds"));
			int GroupId = Util.getURLIntParameter(request.getParameter("GroupId"));

			List<String[]> filters = new ArrayList<String[]>();
			// 筛选参数名由下划线分成三段，值不为空时作为筛选条件
			@SuppressWarnings("unchecked")
			Enumeration<String> paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				String paramName = paramNames.nextElement();
				String paramValue = Util.getURLParameter(request.getParameter(paramName));

				if(paramName.contains("_")
						&& paramValue != null
						&& paramValue.trim().length()!=0){

					String[] splitValue = paramName.split("_");

					// A name such as a_b_c with value x yields {"a", "b", "x"}; names with two or
					// four segments are ignored.
					if(splitValue.length == 3){
						filters.add(new String[]{
								splitValue[0],
								splitValue[1],
								paramValue
						});
					}
				}
			}
			CustomerManager manager = new CustomerManager();
			int resultNum = manager.deleteSelectAll(loginUser.companyId, CategoryIds,Visible,
					PermissionsId,TagIds, CustomerType, GroupId,
					NotContactType, filters);
			// The background thread is notified once per request, after the select-all deletion
			// has returned.
			BackgroundThreadManager managerThread = BackgroundThreadManager.getInstance();
			managerThread.notifyDeleteCustomerThread();
			
			jsonObject.put("error", "0");
			jsonObject.put("deleteNum", resultNum);
			out.println(jsonObject);
			out.flush(); 
			out.close();

		}else if(CustomerIds==null
				|| CustomerIds.trim().length()==0
				|| Types==null
				|| Types.trim().length()==0){
			jsonObject.put("error", "1");
			out.println(jsonObject);
			out.flush(); 
			out.close();
		}else{
			String[] type = Types.split(",");
			String[] customerId = CustomerIds.split(",");
			
			// Types and CustomerIds must have the same number of entries, because type[i]
			// describes customerId[i]. A count mismatch rejects the whole request with error "1",
			// and nothing is deleted.
			if(type!=null
					&& customerId!=null
					&& type.length==customerId.length){
				int deleteNum = 0;
				for(int i=0;i<customerId.length;i++){
					boolean isPerson = false;
					// Only a type of exactly "1" marks the customer as a person; any other value,
					// such as "0" or "2", passes false.
					if("1".equals(type[i])){
						isPerson = true;
					}
					CustomerManager manager = new CustomerManager();
					// resultNum starts at -1, so a DBException, which is only logged, leaves that
					// id uncounted and the loop moves on.
					int resultNum = -1;
					try {
						resultNum = manager.delete(Util.str2Int(customerId[i]), 
								isPerson, userId,
								loginUser.companyId);
					} catch (DBException e) {
						e.printStackTrace();
					}
					// Only a return of exactly 1 counts. For example, Types "1,0" with CustomerIds
					// "12,34", where only 12 is removed, gives deleteNum 1 with error "0".
					if(resultNum==1){
						deleteNum ++;
					}
				}
				BackgroundThreadManager managerThread = BackgroundThreadManager.getInstance();
				managerThread.notifyDeleteCustomerThread();
				
				jsonObject.put("error", "0");
				jsonObject.put("deleteNum", deleteNum);
				out.println(jsonObject);
				out.flush(); 
				out.close();
			}else{
				jsonObject.put("error", "1");
				out.println(jsonObject);
				out.flush(); 
				out.close();
			}
			
		}
	}

}
