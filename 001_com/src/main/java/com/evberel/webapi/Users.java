/*
 * Routes staff-account requests after the same login check, redirecting to the signin page when it
 * fails. The path segments after "/users" pick the handler. No segments plus an empty operation
 * lists users. One segment names a command such as add, checkUserId, changeMaxCompanyNum or
 * changeUserOwner, and two segments are a user id followed by a per-user command. Requests that
 * match no branch, including a bare "/users" with a non-empty operation, fall through to the
 * inherited doGet, which is given the add-page, update-page, update and delete actions overridden
 * below.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddUser;
import com.evberel.webapi.sub.ChangeUserMaxCompanyNum;
import com.evberel.webapi.sub.ChangeUserOwner;
import com.evberel.webapi.sub.CheckEmailSetting;
import com.evberel.webapi.sub.CheckUserId;
import com.evberel.webapi.sub.DeleteUser;
import com.evberel.webapi.sub.ListUsers;
import com.evberel.webapi.sub.ShowAddUser;
import com.evberel.webapi.sub.ShowUpdateUser;
import com.evberel.webapi.sub.UpdateUser;
import com.evberel.webapi.sub.UpdateUserExtInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 员工信息
 * 
 */
public class Users extends AbstractHttpServlet {

	private static final long serialVersionUID = 376252511489813301L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{	
		if(!this.checkLogin(request))
		{	
			response.sendRedirect(request.getContextPath()+"/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, getTagkey());
		
		try {
			String operation  = Util.getURLParameter(request.getParameter("operation"));
			if((param == null || param.length == 0) && (operation == null ||operation.trim().length() == 0))
			{
				ListUsers list = new ListUsers(this);
				list.parse(request, response);
				return;
			}
			else if(param != null &&param.length == 1)
			{
				if("add".equals(param[0]))
				{
					// getRealPath maps the upload folder to a file-system path, and the servlet
					// API returns null when the container cannot translate it; AddUser receives
					// the value as given.
					String path = this.getServletConfig().getServletContext().getRealPath("images/upload/identity/");
					AddUser add = new AddUser(this, path);
					add.parse(request, response);				
					return;
				}
				//验证登录工号
				else if("checkUserId".equals(param[0]))
				{
					CheckUserId check = new CheckUserId(this);
					check.parse(request, response);
					return;
				}
				//设置公司最大公司数
				else if("changeMaxCompanyNum".equals(param[0]))
				{
					ChangeUserMaxCompanyNum change = new ChangeUserMaxCompanyNum(this);
					change.parse(request, response);
					return;
				}
				//变更账号所有者
				else if("changeUserOwner".equals(param[0]))
				{
					ChangeUserOwner change = new ChangeUserOwner(this);
					change.parse(request, response);
					return;
				}
				
			}
			else if(param != null &&param.length == 2)
			{
				// Here param[0] is the target user id and param[1] the command; for example,
				// segments {"42","resetpassword"} forward to the password page with userId "42".
				if("resetpassword".equals(param[1]))
				{
					request.setAttribute("userId", param[0]);
					// groupId comes from the query string, not the path, and reaches the JSP as
					// the int that Util.getURLIntParameter returns.
					request.setAttribute("groupId", Util.getURLIntParameter(request.getParameter("groupId")));
					request.getRequestDispatcher("/user_modifyPassword.jsp").forward( request, response );
					return;
				}
				else if("modifyGroup".equals(param[1]))
				{
					request.setAttribute("userId", param[0]);
					request.setAttribute("groupId", Util.getURLIntParameter(request.getParameter("groupId")));
					request.getRequestDispatcher("/user_modifyGroup.jsp").forward( request, response );
					return;
				}
				//检查邮箱设置
				else if("emailsetting".equals(param[1]))
				{
					CheckEmailSetting check = new CheckEmailSetting(this);
					check.parse(request, response);
					return;
				}
				//更新用户的扩展信息
				else if("extInfo".equals(param[1]))
				{
					UpdateUserExtInfo update = new UpdateUserExtInfo(this);
					update.parse(request, response);
					return;
				}
			}
		} catch (NotFoundException e) {
			// Unlike TaskCategory, the NotFoundException is not logged before the error page is
			// shown.
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		
		super.doGet(request, response);
	}

	@Override
	protected AbstractAction getAddAction() {
		// Adding is served by the "add" path segment in doGet, which builds AddUser with the
		// upload path.
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String userId) {
		return new DeleteUser(this, userId);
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
		return new ShowAddUser(this);
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String userId) {
		return new ShowUpdateUser(this, userId);
	}

	@Override
	protected String getTagkey() {
		return "/users";
	}

	@Override
	protected AbstractAction getUpdateAction(String userId) {
		return new UpdateUser(this, userId);
	}

}
