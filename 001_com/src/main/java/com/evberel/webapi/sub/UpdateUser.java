/*
 * Handles edits to another user's record, chosen by the updateType parameter: "group" and
 * "password" change the database and then redirect back to the user list, while any other value
 * updates admin or operation flags and answers with a JSON error flag. After a database change,
 * the matching User in the cached company list is updated, and so is the session's login user when
 * the target is the caller. The private getUser helper finds the target by this.id in that cached
 * list, so the id must be set through the two-argument constructor.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class UpdateUser extends AbstractAction {
	
	private static Logger logger = Logger.getLogger(UpdateUser.class.getName());
	
	/**
	 * Id of the user being edited; it stays null when the one-argument constructor is used.
	 */
	private String id = null;

	public UpdateUser(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	public UpdateUser(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = id;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User loginUser = super.getLoginUser(request);
		String updateType = Util.getURLParameter(request.getParameter("updateType"));
		if("group".equals(updateType)) {
			int groupId = Util.getURLIntParameter(request.getParameter("identity_group"));
			int isGroupAdmin = Util.getURLIntParameter(request.getParameter("identity_isGroupAdmin"));
			// A user with no group (groupId 0) cannot be group admin, so that flag is forced to 0
			// whatever was posted.
			if(groupId == 0) {
				isGroupAdmin = 0;
			}
			UserManager manager = new UserManager();
			try {
				int result = manager.updateGroup(this.id, groupId, isGroupAdmin);
				// The cached company user list is reloaded only when exactly one row changed, so
				// getUser below reads the new group values.
				if(result == 1) {
					CompanyInfo company = super.getCompany(loginUser.companyId);
					company.users = manager.getCompanyUsers(loginUser.companyId, -1);
					// 更新组别
					User u = getUser(loginUser.companyId);
					// When callers edit themselves, their session object is a separate instance
					// from the cached list entry, so its fields are copied across.
					if(loginUser.userId.equals(this.id)) {
						loginUser.groupId = u.groupId;
						loginUser.isGroupAdmin = u.isGroupAdmin;
					}
				}
				// Redirects using the page's own groupId parameter, not identity_group, so the
				// list reopens on the group it was viewing.
				response.sendRedirect(new StringBuilder(request.getContextPath())
													.append("/users?groupId=").append(request.getParameter("groupId")).toString());
			} catch (DBException e) {
				logger.warn("modify user group failed", e);
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			} catch (SQLException e) {
				logger.warn("modify user group failed", e);
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			}
		} else if("password".equals(updateType)) {
			String password = Util.getURLParameter(request.getParameter("identity_password"));
			String comfirmPassword = Util.getURLParameter(request.getParameter("identity_password_confirmation"));
			// The match check applies only when a password was sent; a mismatch returns to the
			// reset form without touching the database.
			if(password != null && !password.equals(comfirmPassword)) {
				response.sendRedirect(new StringBuilder(request.getContextPath())
															.append("/users/").append(id).append("/resetpassword").toString());
			} else {
				UserManager manager = new UserManager();
				try {
					manager.updatePassword(this.id, password);
					response.sendRedirect(new StringBuilder(request.getContextPath())
					.append("/users?groupId=").append(request.getParameter("groupId")).toString());
				} catch (DBException e) {
					e.printStackTrace();
					request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				} catch (SQLException e) {
					e.printStackTrace();
					request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				}
			}
		} else {
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			
			UserManager manager = new UserManager();
			String operationFlag = Util.getURLParameter(request.getParameter("operationFlag"));
			int isAdmin = Util.getURLIntParameter(request.getParameter("isAdmin"));
			
			try {
				// An empty or blank operationFlag means the request toggles isAdmin (1 means
				// true); otherwise it is a comma list of permission bits.
				if(operationFlag == null || operationFlag.trim().length() <= 0) {
					manager.updateIsAdmin(this.id, isAdmin);
					User u = getUser(super.getLoginUser(request).companyId);
					u.isAdmin = isAdmin == 1 ? true : false;
					if(this.id.equals(loginUser.userId)) {
						loginUser.isAdmin = u.isAdmin;
					}
				} else {
					manager.updateOperationFlag(this.id, operationFlag);
					
					User u = getUser(loginUser.companyId);
					
					// Position 0 is export and position 1 is delete; for example, "1,0" gives
					// canExport true and canDelete false.
					u.canExport = "1".equals(Util.getArrayValue(operationFlag.split(","), 0)) ? true : false;
					u.canDelete = "1".equals(Util.getArrayValue(operationFlag.split(","), 1)) ? true : false;
					
					if(this.id.equals(loginUser.userId)) {
						loginUser.canExport = u.canExport;
						loginUser.canDelete = u.canDelete;
					}
				}
				// Reached only when no exception was thrown, so "0" means the database update
				// succeeded; failures report "1".
				jsonObject.put("error", "0");
			} catch (DBException e) {
				logger.warn("updage user info failed", e);
				e.printStackTrace();
				jsonObject.put("error", "1");
			} catch (SQLException e) {
				logger.warn("updage user info failed", e);
				jsonObject.put("error", "1");
			}
			out.println(jsonObject);
			out.flush();
			out.close();
		}
		
	}
	
	/**
	 * Does a linear scan of the cached company users for this.id and returns null when none
	 * matches.
	 */
	private User getUser(int companyId) {
		CompanyInfo company = super.getCompany(companyId);
		for (User u : company.users) {
			if(u.userId.equals(this.id)) {
				return u;
			}
		}
		return null;
	}
}
