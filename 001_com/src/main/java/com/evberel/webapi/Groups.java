/*
 * Handles logged-in requests under /groups and redirects anyone not logged in to /signin. The bare
 * path with a blank operation lists groups, /groups/new forwards straight to the creation page,
 * and /groups/add runs AddGroup. All other requests go to the superclass doGet. Only the delete,
 * update-page and update factories return actions; the rest return null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddGroup;
import com.evberel.webapi.sub.DeleteGroup;
import com.evberel.webapi.sub.ListGroups;
import com.evberel.webapi.sub.ShowUpdateGroup;
import com.evberel.webapi.sub.UpdateGroup;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Groups extends AbstractHttpServlet{
	private static final long serialVersionUID = 1182198630593472412L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(!checkLogin(request)){
			response.sendRedirect(request.getContextPath()+"/signin");
			return;
		}
		AbstractAction action;
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, getTagkey());
		try{
			String operation = Util.getURLParameter(request.getParameter("operation"));
			// The list runs only when both the path segments and operation are empty; a set
			// operation with no segments goes to super.doGet.
			if((param==null||param.length==0)&&(operation==null||operation.trim().length()==0)){
				action = new ListGroups(this);
				action.parse(request, response);
				return;
			}else if(param!=null&&param.length==1){
				if("new".equals(param[0])){
					// The new-group form needs no action object, so it is forwarded directly to
					// its JSP.
					request.getRequestDispatcher("/groups_new.jsp").forward(request, response);
					return;
				}else if("add".equals(param[0])){
					action = new AddGroup(this);
					action.parse(request, response);
					return;
				}
			}
		}catch(NotFoundException e){
			// Unlike Deals, a NotFoundException here shows the general error page.
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		super.doGet(request, response);
	}

	@Override
	protected AbstractAction getAddAction() {
		// No add action comes from this factory; creating a group goes through the /add path
		// handled in doGet.
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteGroup(this, id);
	}

	@Override
	protected AbstractAction getListAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return new ShowUpdateGroup(this, id);
	}

	@Override
	protected String getTagkey() {
		return "/groups";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateGroup(this, id);
	}
}
