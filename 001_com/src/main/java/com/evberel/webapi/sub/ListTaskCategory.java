/*
 * Loads the task categories of the login user's company through TaskCategoryManager and forwards
 * to /task_category.jsp, which receives the list as the taskCategory request attribute. The
 * attribute is set before the forward so that the page can read it. On a database failure the
 * stack trace is printed and no forward happens.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.TaskCategoryManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取登录用户所在公司的任务类别信息
 * 
 */
public class ListTaskCategory extends AbstractAction {

	public ListTaskCategory(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		TaskCategoryManager manager = new TaskCategoryManager();
		try {
			List<Map<String, Object>> result = manager.list( user.companyId );
			request.setAttribute( "taskCategory", result );
			request.getRequestDispatcher( "/task_category.jsp" ).forward( request, response );

		} catch( DBException e ) {
			e.printStackTrace();
		} catch( SQLException e ) {
			e.printStackTrace();
		}
	}
}
