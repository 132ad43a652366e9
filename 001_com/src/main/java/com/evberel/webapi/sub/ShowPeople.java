/*
 * Renders a contact's detail page. It uses the inherited getLoginUser, getStacks and getCompany.
 * The record is loaded with getCustomerInfo(id, true), and any exception from that call becomes
 * NotFoundException. A missing record is removed from the user's recently-viewed stack under type
 * 1 before NotFoundException is thrown. A record of another type is also not found, and a record
 * the user may not view goes to nopermission.jsp. Otherwise the contact is pushed onto the stack,
 * the people-type fields are loaded, and the navi parameter is passed on to people_detail.jsp.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 显示联系人详情页面
 *  
 */
public class ShowPeople extends ShowCompany {
	/**
	 * Contact id parsed from the constructor string; it stays 0 with the one-argument constructor.
	 */
	private int id = 0;

	private static Logger logger = Logger.getLogger(ShowPeople.class.getName());

	/**
	 * constructor
	 * @param servlet
	 */
	public ShowPeople(AbstractHttpServlet servlet) {
		super(servlet);
	}
	public ShowPeople(AbstractHttpServlet servlet,String id) {
		super(servlet);
		this.id =  Util.str2Int(id);
	}
	/**
	 * servlet action
	 * @see com.evberel.webapi.AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		CustomerManager manager = new CustomerManager();
		CustomerInfo customerInfo = null;
		try{
			// The load happens before the login user is read, so a database error ends the request
			// as not found without touching the stack.
			customerInfo = manager.getCustomerInfo(this.id,true);
		}catch(Exception e1){
			throw new NotFoundException();
		}
		User user = super.getLoginUser(request);
		if(customerInfo==null){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", this.id);
			map.put("type", 1);
			Map<String,Stack<Map<String,Object>>> stacks = super.getStacks();
			Stack<Map<String,Object>> stack = stacks.get(user.userId);
			if(stack==null) {
				stack = new Stack<Map<String,Object>>();
				stacks.put(user.userId, stack);
			}
			Util.deleteRecentlyViewed(stack,map);
			throw new NotFoundException();
		}
		// Only type 1 is shown here; ShowUpdateCompany accepts type 0 instead, so a company id
		// used on this page gives not found.
		if(1!=customerInfo.type){
			throw new NotFoundException();
		}
		// Unlike a missing record, a contact the user may not view gets a permission page rather
		// than NotFoundException.
		if(!customerInfo.hasViewRight(user,super.getCompany(user.companyId).users)){
			request.getRequestDispatcher("/nopermission.jsp").forward(request, response);
			return;
		}
		//最近查看
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("id", customerInfo.id);
		map.put("name",customerInfo.name);
		map.put("type", customerInfo.type);
		Map<String,Stack<Map<String,Object>>> stacks = super.getStacks();
		Stack<Map<String,Object>> stack = stacks.get(user.userId);
		if(stack==null) {
			stack = new Stack<Map<String,Object>>();
			stacks.put(user.userId, stack);
		}
		Util.pushRecentlyViewed(stack,map);
		
		CustomerFieldManager fieldManager = new CustomerFieldManager();
		try {
			// Any failure loading the custom fields is only logged, and the page still renders.
			List<Map<String,Object>> fields = fieldManager.list(user.companyId, Const.CUSTOMER_FIELD_TYPE_PEOPLE);
			request.setAttribute("fields", fields);
		}catch(Exception e){
			logger.warn("get people customerField failed",e);
		}
		request.setAttribute("customerInfo",customerInfo);
		// navi is copied from the request to the JSP after Util.getURLParameter processes it.
		String navi = Util.getURLParameter(request.getParameter("navi"));
		request.setAttribute("navi", navi);
		request.getRequestDispatcher("/people_detail.jsp").forward(request, response);
	}

	
}
