package com.evberel.webapi.sub;

import com.evberel.bean.CustomerExtInfo;
import com.evberel.bean.User;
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
		int customerId = Util.getURLIntParameter(req.getParameter("customerId"));
		String customerName = Util.getURLParameter(req.getParameter("customerName"));
		List<CustomerExtInfo> extInfos = new ArrayList<CustomerExtInfo>();
		addCustomerExtInfo(req,"phone",extInfos,1);
		addCustomerExtInfo(req,"email",extInfos,2);
		addCustomerExtInfo(req,"im",extInfos,3);
		addCustomerExtInfo(req,"website",extInfos,4);
		addCustomerExtInfo(req,"weibo",extInfos,5);
		addCustomerExtInfo(req,"address",extInfos,6);
		super.addCustomerFieldInfo(req, extInfos);
		CustomerManager manager = new CustomerManager();
		String deleteExtInfoIds = req.getParameter("deleteExtInfoIds");
		try {
			if(customerId <= 0){
				int customerType = Util.getURLIntParameter(req.getParameter("customerType"));
				int parentCustomerId = Util.getURLIntParameter(req.getParameter("parentCustomerId"));
				customerId = manager.addCustomer(parentCustomerId,customerName, customerType, extInfos,userId,companyId);
			}else{
				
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
