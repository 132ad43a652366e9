/*
 * Serves task-category requests behind a login check, redirecting users who fail it to the signin
 * page. When the URI carries no path parameters after the tag key, an empty operation lists
 * categories through ListTaskCategory and operation "sort" saves a new order through
 * UpdateTaskCategorySort. Every other request goes to the inherited doGet. For that path the
 * overrides below supply add, delete and update actions and return null for the others.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddTaskCategory;
import com.evberel.webapi.sub.DeleteTaskCategory;
import com.evberel.webapi.sub.ListTaskCategory;
import com.evberel.webapi.sub.UpdateTaskCategory;
import com.evberel.webapi.sub.UpdateTaskCategorySort;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 任务分类
 * 
 */
public class TaskCategory extends AbstractHttpServlet{
	private static final long serialVersionUID = 4351754546435203406L;
	private static Logger logger = Logger.getLogger(TaskCategory.class.getName());
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {			
		if(!this.checkLogin(request))
		{	
			response.sendRedirect(request.getContextPath()+"/signin");
			return;
		}
		
		String url = request.getRequestURI();
		// Only a null or empty result is handled in this method; any path segment sends the
		// request on to super.doGet.
		String[] param = ParameterUtil.getParameters(url, getTagkey());
		
		try {
			if(param == null || param.length == 0)
			{			
				String operation = Util.getURLParameter(request.getParameter("operation"));
				if(operation == null || operation.trim().length() == 0)
				{
					ListTaskCategory catalog = new ListTaskCategory(this);
					catalog.parse(request, response);					
					return;
				}
				else if("sort".equals(operation))
				{
					UpdateTaskCategorySort updateSort = new UpdateTaskCategorySort(this);
					updateSort.parse(request, response);				
					return;
				}					
			}
		} catch (NotFoundException e) {
			// A NotFoundException from either action is logged as a warning and answered with the
			// error page, so it never reaches super.doGet.
			logger.warn(e);
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);		
			return;
		}
		
		super.doGet(request, response);
	}
	
	@Override
	protected AbstractAction getAddAction() {
		return new AddTaskCategory(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteTaskCategory(this, id);
	}

	@Override
	protected AbstractAction getListAction() {
		// Listing is served directly in doGet with ListTaskCategory when no path segment and no
		// operation are given.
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
		return null;
	}

	@Override
	protected String getTagkey() {
		return "/taskcategory";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateTaskCategory(this, id);
	}

}
