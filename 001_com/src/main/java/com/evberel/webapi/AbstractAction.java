/*
 * Base class for request handlers that a servlet dispatches to: each subclass implements parse,
 * and the helpers read the logged-in User from the session and company data from the servlet
 * context attribute "companys", a map from company id to CompanyInfo. getPermissionsIdFilter
 * combines these to narrow a requested owner id to one the user may see. getStacks hands out one
 * context-wide map kept under "recentlyViewed". The servlet field must be set through the
 * one-argument constructor before any helper that reads the context runs.
 */
package com.evberel.webapi;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.exception.NotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public  abstract class AbstractAction {

	/**
	 * Stays null after the no-argument constructor, and getCompany(int) and getStacks dereference
	 * it.
	 */
	protected AbstractHttpServlet servlet = null;

	public AbstractAction() {
	}

	public AbstractAction(AbstractHttpServlet servlet) {
		this.servlet = servlet;
	}
	
	/**
	 * Passing true creates a session when none exists, so a visitor without one gets null back
	 * rather than a null session.
	 */
	protected User getLoginUser(HttpServletRequest request){
		HttpSession session = request.getSession(true);
		return (User)session.getAttribute("user");
	}
	
	@SuppressWarnings("unchecked")
	protected CompanyInfo getCompany(int companyId){
		Map<Integer,CompanyInfo> companys  = (Map)servlet.getServletContext().getAttribute("companys");
		// Gives null both when no company has been cached yet and, through Map.get, when this id
		// is not in the cache.
		if(companys == null || companys.size()==0){
			return null;
		}
		return companys.get(companyId);
	}
	
	protected CompanyInfo getCompany(HttpServletRequest request){
		User u  = this.getLoginUser(request);
		if(u == null){
			return null;
		}
		return this.getCompany(u.companyId);
	}

	
	/**
	 * Precondition: the company must already be in the cache, since the CompanyInfo is used
	 * without a null check.
	 */
	protected List<String> getGroupUsers(int companyId, int groupId){
		CompanyInfo company = this.getCompany(companyId);
		return company.getGroupUsersId(groupId);
	}
	
	protected List<String> getGroupUsers(HttpServletRequest request){
		User u = this.getLoginUser(request);
		CompanyInfo company = this.getCompany(request);
		return company.getGroupUsersId(u.groupId);
	}
	
	/**
	 * The owner filter (PermissionsId) that a customer list or bulk action may use: other than an
	 * admin, a user sees only his own private customers, or as a group admin his group's.
	 */
	protected String getPermissionsIdFilter(User user, String permissionsId){
		// Admins short-circuit before the group lookup. Example: a group admin of group 3 asking
		// for a colleague's id in group 3 gets that id back, while an id outside the group falls
		// back to his own userId.
		if(user.isAdmin || user.userId.equals(permissionsId)
				|| (user.isGroupAdmin && this.getGroupUsers(user.companyId, user.groupId).contains(permissionsId))){
			return permissionsId;
		}
		return user.userId;
	}
	
	protected Map<String,Stack<Map<String,Object>>> getStacks(){
		// 由一个请求建立，各请求共用
		synchronized (servlet.getServletContext()) {
			Map<String,Stack<Map<String,Object>>> stacks = 
				(Map) (servlet.getServletContext()).getAttribute("recentlyViewed");
			// The null check sits inside the lock so that two first requests cannot each store a
			// separate map.
			if(stacks == null){
				stacks = new ConcurrentHashMap<String,Stack<Map<String,Object>>>();
				(servlet.getServletContext()).setAttribute("recentlyViewed", stacks);
			}
			return stacks;
		}
	}
	
	/**
	 * Implementations write the response themselves; throwing NotFoundException makes the servlet
	 * forward to the error page.
	 */
	public abstract void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException;
}
