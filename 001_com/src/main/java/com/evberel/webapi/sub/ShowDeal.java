/*
 * Renders a deal's detail page for the logged-in user, but only if the deal exists, belongs to the
 * user's company and the user may view it. parse loads the deal rows through DealManager and reads
 * only the first row. If the deal is missing, it removes the deal from the user's recently-viewed
 * stack and throws NotFoundException. On success it pushes the deal onto that stack, loads the
 * deal's customers and forwards to deal_detail.jsp. hasViewRight and getUserGroupId decide
 * visibility from the admin flags, the responsible user and group membership. The per-user stacks
 * come from the base class's getStacks map, keyed by user id.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 显示商机详情
 *  
 */
public class ShowDeal extends AbstractAction {
	/**
	 * Deal id, parsed by Util.str2Int from the string given to the two-argument constructor; it
	 * stays 0 when the one-argument constructor is used.
	 */
	private int id = 0;

	private static Logger logger = Logger.getLogger(ShowDeal.class.getName());
	
	public ShowDeal(AbstractHttpServlet servlet) {
		super(servlet);
	}


	public ShowDeal(AbstractHttpServlet servlet,String id) {
		super(servlet);
		this.id =  Util.str2Int(id);
	}
	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		/*
		 * id 解析
		 */
		DealManager manager = new DealManager();
		List<Map<String,Object>> dealInfo = null;
		try {
			// Only DBException is caught here; it forwards to the error page and returns, so the
			// code below never sees an unloaded list.
			dealInfo = manager.getDealInfo(id);
		} catch (DBException e) {
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		if(dealInfo==null||dealInfo.size()==0){
			// The missing deal's entry is built with the same id and type 2 that a successful view
			// records below, so Util.deleteRecentlyViewed can match it in the user's stack.
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", this.id);
			map.put("type", 2);
			Map<String,Stack<Map<String,Object>>> stacks = super.getStacks();
			Stack<Map<String,Object>> stack = stacks.get(user.userId);
			// The user's stack is created and stored on first use, so the Util calls always get a
			// non-null stack; the same pattern repeats below.
			if(stack==null) {
				stack = new Stack<Map<String,Object>>();
				stacks.put(user.userId, stack);
			}
			Util.deleteRecentlyViewed(stack,map);
			throw new NotFoundException();
		}
		String permissionsId = (String)dealInfo.get(0).get("ResponsibleUserId");
		// A deal from another company, or one the user may not view, raises the same
		// NotFoundException as a deal that does not exist.
		if(Util.str2Int(dealInfo.get(0).get("CompanyId")) != user.companyId
				|| !this.hasViewRight(user, permissionsId, super.getCompany(user.companyId).users)){
			throw new NotFoundException();
		}
		//record recently viewed.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("id", dealInfo.get(0).get("DealId"));
		map.put("name",dealInfo.get(0).get("Name"));
		map.put("type", 2);
		Map<String,Stack<Map<String,Object>>> stacks = super.getStacks();
		Stack<Map<String,Object>> stack = stacks.get(user.userId);
		if(stack==null) {
			stack = new Stack<Map<String,Object>>();
			stacks.put(user.userId, stack);
		}
		Util.pushRecentlyViewed(stack,map);
		List<Map<String,Object>> customerInfo = null;
		try{
			// Only SQLException is caught; a failed customer lookup is logged and the page still
			// renders with customerInfo null.
			customerInfo = manager.getDealCustomerInfo(this.id);
		}catch(SQLException e){
			logger.warn("get deal customer failed",e);
		}
		
		request.setAttribute("dealInfo",dealInfo.get(0));
		request.setAttribute("customerInfo",customerInfo);
		request.getRequestDispatcher("/deal_detail.jsp").forward(request, response);
	}

	/**
	 * Grants access to admins, to the deal's responsible user, and to a group admin whose groupId
	 * equals that user's group. Example: a group admin in group 3 viewing a deal owned by a
	 * group-3 user gets true. If the owner is not in the list, the owner's group comes back as 0,
	 * so only a group admin with groupId 0 passes.
	 */
	private boolean hasViewRight(User u, String permissionsId, List<User> users) {
		if(u.isAdmin){
			return true;
		}
		if(u.userId.equals(permissionsId)){
			return true;
		}
		if(!u.isGroupAdmin){
			return false;
		}
		int permissionsGroupId = this.getUserGroupId(permissionsId,users);
		if(permissionsGroupId != u.groupId){
			return false;
		}
		return true;
	}

	/**
	 * Searches users linearly by userId and returns the first match's groupId; it returns 0 for a
	 * null or empty list, a blank id, or no match.
	 */
	private int getUserGroupId(String userId, List<User> users) {
		if(users==null||users.size()==0){
			return 0;
		}
		if(userId==null||userId.trim().length()==0){
			return 0;
		}
		for(User u : users){
			if(u.userId.equals(userId)){
				return u.groupId;
			}
		}
		return 0;
	}

}
