/*
 * Runs the customer import steps for logged-in users under /customerimports. "new" shows the start
 * page, "upload" and "save" give their actions a directory for the web application's uploadfiles
 * folder, and "result" shows the outcome. Two-segment paths such as /customerimports/7/delete or
 * /customerimports/7/undo pass the first segment as the import id. POST is routed exactly like
 * GET, and every CRUD hook returns null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.webapi.sub.ConfirmDestroyImport;
import com.evberel.webapi.sub.CustomerImportResult;
import com.evberel.webapi.sub.CustomerImportSave;
import com.evberel.webapi.sub.CustomerImportStep2;
import com.evberel.webapi.sub.DeleteImportCustomer;
import com.evberel.webapi.sub.ShowCustomerImport;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomerImports extends AbstractHttpServlet {
	private static final long serialVersionUID = -3895470072771709358L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		try {
			if ( param != null ) {
				if ( param.length == 1 && "new".equals(param[0]) ) {
					AbstractAction action = new ShowCustomerImport(this);
					
					action.parse(request, response);
					
					return;
				} else if ( param.length == 1 && "upload".equals(param[0]) ) {
					// getRealPath resolves the folder on disk. The servlet API returns null when
					// the container cannot map it to a file path, and that null is passed to the
					// action unchanged.
					String path = this.getServletConfig().getServletContext().getRealPath("uploadfiles/"); 
					
					AbstractAction action = new CustomerImportStep2(this, path);
					
					action.parse(request, response);
					
					return;
				} else if ( param.length == 1 && "save".equals(param[0]) ) {
					// Save resolves the same uploadfiles folder that upload passes to its action.
					String path = this.getServletConfig().getServletContext().getRealPath("uploadfiles/"); 
					
					AbstractAction action = new CustomerImportSave(this, path);
					
					action.parse(request, response);
					
					return;
				} else if ( param.length == 1 && "result".equals(param[0]) ) {
					CustomerImportResult action = new CustomerImportResult(this);
					
					action.parse(request, response);
					
					return;
				} else if ( param.length == 2 && "delete".equals(param[1]) ) {
					AbstractAction action = new DeleteImportCustomer(this, param[0]);
					
					action.parse(request, response);
					
					return;
				} else if ( param.length == 2 && "undo".equals(param[1]) ) {
					AbstractAction action = new ConfirmDestroyImport(this, param[0]);
					
					action.parse(request, response);
					
					return;
				}
			}
		} catch ( NotFoundException e ) {
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		
		super.doGet(request, response);
	}
	
	/**
	 * POST requests go through the same login check and routing as GET requests.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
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
		return "/customerimports";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

}
