/*
 * Front controller for REST-style resource URLs: every GET or POST first requires a logged-in
 * user, restoring one from a sessionKey cookie when the session has none. It then splits the
 * request URI after the subclass's tag key and chooses an action from the path segments or the
 * operation parameter. Subclasses supply the tag key and the action factories; a null factory
 * result means that route writes no response. Cookie login reads the company cache in the servlet
 * context, so it succeeds only for companies already loaded into the "companys" attribute.
 */
package com.evberel.webapi;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class AbstractHttpServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AbstractHttpServlet.class
			.getName());
	private static final long serialVersionUID = 5647723579197878509L;

	/**
	 * Passed to ParameterUtil.getParameters to split the request URI into path segments.
	 */
	protected abstract String getTagkey();

	protected abstract AbstractAction getAddAction();

	protected abstract AbstractAction getListAction();

	protected abstract AbstractAction getShowAddPageAction();

	protected abstract AbstractAction getUpdateAction(String id);

	protected abstract AbstractAction getShowConfirmDestroyAction(String id);

	protected abstract AbstractAction getDeleteAction(String id);

	protected abstract AbstractAction getShowAction(String id);

	protected abstract AbstractAction getShowUpdatePageAction(String id);
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Unauthenticated requests go to signin with the current URI as the url parameter, so the
		// user can be sent back afterwards.
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin"+"?url="+request.getRequestURI());
			return;
		}
		String url = request.getRequestURI();
		String param[] = ParameterUtil.getParameters(url, getTagkey());

		try {
		// With no path segments the route comes from the operation query parameter: "new" selects
		// the add action, "list" the list action, and any other value falls through without a
		// response.
		if (param == null || param.length == 0) {
			String operation = Util.getURLParameter(request.getParameter("operation"));
			AbstractAction action = null;
			if ("new".equals(operation)) {
				action = getAddAction();
			} else if ("list".equals(operation)) {
				action = getListAction();
			}
			if (action != null) {
				action.parse(request, response);
				return;
			}
		}else{
	
		// This test comes before the length checks, so both /new and /new/anything show the add
		// page.
		if ("new".equals(param[0])) {
			AbstractAction action = getShowAddPageAction();
			if (action != null) {
				action.parse(request, response);
				return;
			}
		} else if (param.length == 1) {
			String id = param[0];
			AbstractAction action = getShowAction(id);
			if (action != null) {
				action.parse(request, response);
				return;
			}
		} else if (param.length == 2) {
			String id = param[0];
			String operation = param[1];
			AbstractAction action = null;
			if ("delete".equals(operation)) {
				action = getDeleteAction(id);
			} else if ("edit".equals(operation)) {
				action = getShowUpdatePageAction(id);
			} else if ("update".equals(operation)) {
				action = getUpdateAction(id);
			} else if ("confirm_destroy".equals(operation)) {
				action = getShowConfirmDestroyAction(id);
			}
			if (action != null) {
				action.parse(request, response);
			}
		}
		}
		} catch (NotFoundException e) {
			// A NotFoundException from any action ends in the shared error page instead of a
			// partial response.
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
		}
	}
	
	/**
	 * True at once for an existing session user; otherwise the sessionKey cookie is checked
	 * against the database and the matching cached User is bound to the session.
	 */
	protected boolean checkLogin(HttpServletRequest request){
		if(this.checkSession(request)){
			return true;
		}
		logger.info("session is null");
		Cookie cookies[] = request.getCookies();
		String sessionKey = Util.getCookieValue(cookies, "sessionKey");
		if(sessionKey==null || sessionKey.trim().length()==0){
			logger.warn("session key from cookie is null");
			return false;
		}
		logger.warn("session key found in cookie");
		UserManager manager = new UserManager();
		Map<String,Object> result= null;
		try {
			result = manager.checkSessionKey(sessionKey);
		} catch (DBException e) {
			e.printStackTrace();
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		// No row of user data for the key means the cookie cannot be turned into a login.
		if(result == null || result.size()==0){
			logger.warn("get user info from db by session key failed");
			return false;
		}
		String userId = (String)result.get("UserId");
		int companyId = Util.str2Int(result.get("CompanyId"));
		logger.warn("get userId :"+userId + " and companyId:"+companyId);
		if(userId == null || userId.trim().length()==0){
			return false;
		}
		if(companyId <=0){
			return false;
		}
		// 公司缓存的查找、建立和加载一次只由一个请求进行
		synchronized (getServletContext()) {
			Map<Integer,CompanyInfo> companys = (Map)getServletContext().getAttribute("companys");
			if(companys == null){
				return false;
			}
			CompanyInfo company = companys.get(companyId);
			if(company == null){
				return false;
			}
			User currentUser = null;
			// The cookie's userId must match a User already held in the company cache; that same
			// object is then put into the session.
			for(User user:company.users){
				if(userId.equals(user.userId)){
					currentUser = user;
					break;
				}
			}
			if(currentUser == null){
				logger.warn("currentUser is null");
				return false;
			}
			HttpSession session = request.getSession(true);
			// 登录后换新的会话ID
			request.changeSessionId();
			session.setAttribute("user", currentUser);
			logger.warn("get session from cookie ok");
			return true;
		}
	}
	
	/**
	 * No session, no user attribute, or an attribute that is not a User all count as not logged
	 * in.
	 */
	private  boolean checkSession(HttpServletRequest request){
		HttpSession session = request.getSession(false);
		if(session == null){
			logger.warn("session is null");
			return false;
		}
		Object obj = session.getAttribute("user");
		if(obj == null){
			logger.warn("session is null");
			return false;
		}
		if(!(obj instanceof User)){
			logger.warn("session is null");
			return false;
		}
		return true;
	}

	/**
	 * Same lookup as AbstractAction.getLoginUser; meant for use after checkLogin has succeeded,
	 * otherwise it returns null.
	 */
	protected User getLoginUser(HttpServletRequest request){
		HttpSession session = request.getSession(true);
		return (User)session.getAttribute("user");
	}
}
