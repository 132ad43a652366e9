/*
 * Page servlet that forwards logged-in users to blogou.jsp and sends everyone else to the sign-in
 * page; POST behaves like GET. From the base class it reuses only the login check. Every action
 * factory returns null, because the inherited dispatching doGet is replaced.
 */
package com.evberel.webapi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Blogou extends AbstractHttpServlet {

	private static final long serialVersionUID = -6537962500704827374L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
			// Unlike the base class, this redirect carries no url parameter pointing back to this
			// page.
			if(!this.checkLogin(request)){
				response.sendRedirect(request.getContextPath()+"/signin");
				return;
			}
			request.getRequestDispatcher("/blogou.jsp").forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException{
		this.doGet(request, response);
	}
	

	@Override
	protected AbstractAction getAddAction() {
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return null;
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
		return null;
	}

	@Override
	protected String getTagkey() {
		return null;
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

}
