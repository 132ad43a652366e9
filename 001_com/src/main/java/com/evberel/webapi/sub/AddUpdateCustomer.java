/*
 * Creates or updates a customer for the logged-in user's company from request parameters, then
 * forwards to the mobile customer detail page. Contact details from six parameter groups and
 * custom fields from the superclass are collected into one list first. The same list is passed to
 * either the add or the update call on CustomerManager.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerExtInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddUpdateCustomer extends AbstractAddUpdateCustomer{

	public AddUpdateCustomer() {
		
	}
	
	public AddUpdateCustomer(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	@Override
	public void parse(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException, NotFoundException {
		
		User loginUser = super.getLoginUser(req);
		String userId = loginUser.userId;
		int companyId = loginUser.companyId;
		//联系人id
		int customerId = Util.getURLIntParameter(req.getParameter("customerId"));
		String customerName = Util.getURLParameter(req.getParameter("customerName"));
		// Each addCustomerExtInfo call tags the values it reads with its type constant. The custom
		// fields are then appended, and the finished list serves both branches.
		List<CustomerExtInfo> extInfos = new ArrayList<CustomerExtInfo>();
		addCustomerExtInfo(req,"phone",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_PHONE);
		addCustomerExtInfo(req,"email",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_EMAIL);
		addCustomerExtInfo(req,"im",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_IM);
		addCustomerExtInfo(req,"website",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_WEBSITE);
		addCustomerExtInfo(req,"weibo",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_WEIBO);
		addCustomerExtInfo(req,"address",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_ADDRESS);
		super.addCustomerFieldInfo(req, extInfos);
		CustomerManager manager = new CustomerManager();
		String deleteExtInfoIds = req.getParameter("deleteExtInfoIds");
		try {
			// A customerId of zero or below means create. Type and parent are read only here, and
			// the returned id replaces customerId so the forward carries it.
			if(customerId <= 0){
				int customerType = Util.getURLIntParameter(req.getParameter("customerType"));
				int parentCustomerId = Util.getURLIntParameter(req.getParameter("parentCustomerId"));
				customerId = manager.addCustomer(parentCustomerId,customerName, customerType, extInfos,userId,companyId);
			}else{
				
				// deleteExtInfoIds goes unparsed to the manager and is used only when updating.
				manager.updateCustomer(customerId, customerName, extInfos,deleteExtInfoIds,userId,companyId);
			}
			req.setAttribute("id", customerId);
			RequestDispatcher dispatcher = req.getRequestDispatcher("/mobile/customerDetail.jsp");
			dispatcher.forward(req, resp);
		} catch (DBException e) {
			e.printStackTrace();
		}
	}

}
