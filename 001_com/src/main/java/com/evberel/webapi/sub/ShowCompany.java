/*
 * Shows the detail page of a company customer. It loads the customer by the id given to the
 * constructor, checks that it is a company and that the user may view it, and records it in the
 * user's recently viewed stack. The related people and the company field definitions are then set
 * as request attributes and forwarded to a JSP. A missing customer is also removed from that stack
 * before NotFoundException is thrown. The stacks come from getStacks and are keyed by user id,
 * with one created lazily for a user who has none.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ShowCompany extends AbstractAction {
	private static Logger logger = Logger.getLogger(ShowCompany.class.getName());
	/**
	 * This stays 0 when the single-argument constructor is used, so the lookup in parse is then
	 * done with id 0.
	 */
	private int id = 0;
	
	public ShowCompany(AbstractHttpServlet servlet){
		super(servlet);
	}
	
	public ShowCompany(AbstractHttpServlet servlet, String id){
		super(servlet);
		this.id = Util.str2Int(id);
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		
		CustomerManager manager = new CustomerManager();
		CustomerInfo customerInfo = null;
		try {
			// A database error is reported as not found, like a missing record, rather than as a
			// server error.
			customerInfo = manager.getCustomerInfo(id, true);
		} catch (DBException e1) {
			throw new NotFoundException();
		}
		if(customerInfo == null){

			//从最近浏览记录中删除
			Map<String, Object> map = new HashMap<String, Object>();
			// The removal entry carries only the id and type 0, so deleteRecentlyViewed must match
			// on those keys, not on name.
			map.put("id", id);
			map.put("type", 0);

			Map<String, Stack<Map<String, Object>>> stacks = super.getStacks();
			Stack<Map<String, Object>> stack = stacks.get(user.userId);
			if(stack == null){
				stack = new Stack<Map<String, Object>>();
				stacks.put(user.userId, stack);
			}
			Util.deleteRecentlyViewed(stack, map);

			throw new NotFoundException();
		}
		// A customer that exists but is not a company is rejected the same way as a missing one,
		// and it is left in the recently viewed stack.
		if(customerInfo.type != Const.TYPE_COMPANY){
			throw new NotFoundException();
		}
		
		// The permission check comes before the push below, so a page the user may not view is
		// never added to their recently viewed list.
		if(!customerInfo.hasViewRight(user, super.getCompany(user.companyId).users)){
			request.getRequestDispatcher("/nopermission.jsp").forward(request, response);
			return;
		}

		//添加查看最近浏览的客户
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", customerInfo.id);
		map.put("name", customerInfo.name);
		map.put("type", customerInfo.type);
		
		Map<String, Stack<Map<String, Object>>> stacks = super.getStacks();
		Stack<Map<String, Object>> stack = stacks.get(user.userId);
		if(stack == null){
			stack = new Stack<Map<String, Object>>();
			stacks.put(user.userId, stack);
		}
		Util.pushRecentlyViewed(stack, map);
		
		List<Map<String, Object>> peoples = new ArrayList<Map<String, Object>>();
		try {
			// On failure the empty list made above is kept, so the page still renders with no
			// people rather than failing.
			peoples = manager.getPeoples(customerInfo.id);
		} catch (Exception e) {
			logger.warn("get company peoples failed", e);
		}
		
		CustomerFieldManager fieldManager = new CustomerFieldManager();
		try {
			// If this fails, the fields attribute is simply not set, and the JSP must cope with
			// its absence.
			List<Map<String, Object>> fields = fieldManager.list(user.companyId, Const.CUSTOMER_FIELD_TYPE_COMPANY);
			request.setAttribute("fields", fields);
		} catch (Exception e) {
			logger.warn("get company customer field info failed", e);
		}
		
		// The duplicate and merge values are passed through raw, while oldName and navi go through
		// Util.getURLParameter first.
		String duplicate =  request.getParameter("duplicate");
		request.setAttribute("duplicate",duplicate);
		request.setAttribute("customerInfo", customerInfo);
		request.setAttribute("peoples", peoples);
		request.setAttribute("merge", request.getParameter("merge"));
		request.setAttribute("oldName", Util.getURLParameter(request.getParameter("oldName")));
		
		String navi = Util.getURLParameter(request.getParameter("navi"));
		request.setAttribute("navi", navi);

		request.getRequestDispatcher("/company_detail.jsp").forward(request, response);
	}
}
