/*
 * Forwards straight to the new-deal form JSP. It reads nothing from the request and does no lookup
 * or permission check of its own.
 */
package com.evberel.webapi.sub;

import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 显示创建新商机页面
 *  
 */
public class ShowNewDeal extends AbstractAction {

	/**
	 * constructor
	 * @param servlet
	 */
	public ShowNewDeal(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		
		// The forward runs on every request routed to this action.
		request.getRequestDispatcher("/deal_new.jsp").forward(request, response);
	}
}
