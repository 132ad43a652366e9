/*
 * Shows the welcome page to logged-in users and lets them switch it off. With no path segment
 * after "/welcome" it forwards to welcome.jsp. With the single segment "hide" it records the hide
 * flag for the login user through UserManager and then forwards to activity.jsp. Other segment
 * lists get no forward in this method, and every action factory returns null.
 */
package com.evberel.webapi;

import com.evberel.bean.User;
import com.evberel.db.UserManager;
import com.evberel.util.ParameterUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 欢迎页面
 *
 */
public class Welcome  extends AbstractHttpServlet{
	private static final long serialVersionUID = 7592320338173667745L;
	private static Logger logger = Logger.getLogger(Welcome.class.getName());
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
		if(!this.checkLogin(request))
		{	
			response.sendRedirect(request.getContextPath()+"/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, getTagkey());
		
		if(param == null || param.length == 0)
		{				
			request.getRequestDispatcher("/welcome.jsp").forward( request, response );
			return;
		}		
		else if(param.length == 1 && "hide".equals(param[0]))
		{
			// Reached only after checkLogin has succeeded above.
			User users = super.getLoginUser(request);
			
			UserManager manager = new UserManager();
			
			try {
				manager.hideWelcome(users.userId);
			} catch (Exception e) {
				// A failed update is only logged, so the forward below happens whether or not the
				// flag was stored.
				logger.warn("update hide welcome flag failed", e);
			}
						
			request.getRequestDispatcher("/activity.jsp").forward( request, response );	
		}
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
		return "/welcome";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

}
