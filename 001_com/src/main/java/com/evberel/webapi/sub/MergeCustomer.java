/*
 * Merges one customer record into another and then redirects the browser to the surviving
 * customer's page. The two ids and the person flag are fixed when the action is constructed, and
 * the request supplies only oldName for the redirect. Both customers are checked for existence and
 * view rights before anything is changed.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerInfo;
import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 合并用户 第一个参数是被合并的用户Id.第二个参数是合并到客户的id。 第三个参数是判断是否people。
 * 
 */
public class MergeCustomer extends AbstractAction {
	private int oldId = 0;
	private int newId = 0;
	private boolean isPerson = false;

	public MergeCustomer(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	public MergeCustomer(AbstractHttpServlet servlet, int oldId, int newId, boolean isPerson) {
		super(servlet);
		this.oldId = oldId;
		this.newId = newId;
		this.isPerson = isPerson;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		CustomerManager manager = new CustomerManager();
		// 两个客户都须是登录用户可见的本公司客户
		User user = super.getLoginUser(request);
		List<User> users = super.getCompany(user.companyId).users;
		try {
			CustomerInfo oldInfo = manager.getCustomerInfo(oldId, false);
			CustomerInfo newInfo = manager.getCustomerInfo(newId, false);
			// A customer that is missing, or that the user cannot view among the company's users,
			// is reported as not found, so the merge never runs on an id the caller cannot see.
			if(oldInfo == null || newInfo == null || !oldInfo.hasViewRight(user, users) || !newInfo.hasViewRight(user, users)){
				throw new NotFoundException();
			}
		} catch (DBException e) {
			throw new NotFoundException();
		}
		
		manager.mergeCustomer( oldId, newId, isPerson );
		
		String oldName = Util.getURLParameter(request.getParameter("oldName"));
		
		StringBuffer url = new StringBuffer(request.getContextPath());
		url.append(isPerson ? "/people/" : "/company/").append(newId);
		// For isPerson true, newId 42 and oldName "A B", the target is contextPath +
		// "/people/42?merge=1&oldName=A+B", since URLEncoder writes spaces as plus signs.
		url.append("?merge=1&oldName=").append(URLEncoder.encode(oldName, "UTF-8"));
		
		response.sendRedirect(url.toString());
	}

}
