package com.evberel.webapi.sub;

import com.evberel.bean.ExtInfo;
import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddUpdateCustomer extends AbstractAddUpdateCustomerDeal {

	public AddUpdateCustomer() {
		super();
	}

	public AddUpdateCustomer(AbstractHttpServlet parent) {
		super(parent);
	}

	public void parse(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException,
			NotFoundException {
		User loginUser = super.getLoginUser(request);
		String userId = loginUser.userId;
		int companyId = loginUser.companyId;
		//联系人id
		int customerId = Util.getURLIntParameter(request
				.getParameter("customerId"));

		String customerName = Util.getURLParameter(request
				.getParameter("customerName"));
		List<ExtInfo> extInfos = new ArrayList<ExtInfo>();
		// The trailing number is the type code stored with each entry, so reordering these calls
		// is fine but changing a number changes the stored type.
		super.addExtInfo(request, "phone", extInfos, 1);
		super.addExtInfo(request, "email", extInfos, 2);
		super.addExtInfo(request, "im", extInfos, 3);
		super.addExtInfo(request, "website", extInfos, 4);
		super.addExtInfo(request, "weibo", extInfos, 5);
		super.addExtInfo(request, "address", extInfos, 6);

		super.addFieldInfo(request, extInfos);
		CustomerManager db = new CustomerManager();
		String deleteExtInfoIds = request.getParameter("deleteExtInfoIds");
		try {
			// A customerId of zero or below, including when the parameter is absent or unparsable
			// as far as getURLIntParameter yields it, means create; any positive id updates that
			// customer.
			if (customerId <= 0) {
				// Type and parent are read only on create; an update cannot change them.
				int customerType = Util.getURLIntParameter(request
						.getParameter("customerType"));
				int parentCustomerId = Util.getURLIntParameter(request
						.getParameter("parentCustomerId"));
				// The new id replaces customerId so the detail page forwarded to below shows the
				// created record.
				customerId = db.addCustomer(parentCustomerId, customerName,
						customerType, extInfos, userId, companyId);
			} else {
				db.updateCustomer(customerId, customerName, extInfos,
						deleteExtInfoIds, userId, companyId);
			}
			request.setAttribute("id", customerId );
			request.getRequestDispatcher("/mobile/customerDetail.jsp").forward(request,response);
		} catch (DBException e) {
			e.printStackTrace();
		}
		
	}

}
