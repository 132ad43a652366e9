/*
 * Serves the mail pages for a signed-in user, and sends anyone not signed in to the sign-in page.
 * A bare "/mail" request shows the e-mail editor. The editor gets a prefilled recipient and a flag
 * telling whether the user has stored mail settings. "/mail/send" runs the SendMail action. Every
 * other path goes to the inherited doGet, and every action factory here returns null.
 */
package com.evberel.webapi;

import com.evberel.bean.User;
import com.evberel.db.UserEmailManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.SendMail;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Mail extends AbstractHttpServlet {

	private static final long serialVersionUID = 1572431250367316088L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// 验证用户是否已经登录
		if (! checkLogin(request))
		{
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		
		String url = request.getRequestURI();
		//取得url中请求的地址
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		
		// No path segments after "/mail" means the editor page is wanted.
		if (param == null || param.length == 0)
		{
			String emailName = Util.getURLParameter(request.getParameter("emailName"));
			String mail = Util.getURLParameter(request.getParameter("mail"));
			if (emailName != null && emailName.trim().length() > 0
					&& mail != null && mail.trim().length() > 0)
				mail = emailName + "<" + mail + ">";
			request.setAttribute("mail", mail);
			
			HttpSession session = request.getSession(true);
			
			UserEmailManager manager = new UserEmailManager();
			try
			{
				// The cast expects a User stored under "user" in the session. The JSP sees "1"
				// only when a settings row is found; no row, a DBException or an SQLException all
				// give "0".
				Map<String, Object> result = manager.getUserEmailSetting(((User) session.getAttribute("user")).userId);
				if (result == null)
					request.setAttribute("smtp", "0");
				else
					request.setAttribute("smtp", "1");
			}
			catch (DBException e)
			{
				request.setAttribute("smtp", "0");
			}
			catch (SQLException e)
			{
				request.setAttribute("smtp", "0");
			}
			
			request.getRequestDispatcher("/email_editor.jsp").forward(request, response);
			return;
		}
		
		// A NotFoundException thrown while sending is answered with the error page.
		try
		{
			// Only the single segment "send" is handled here; paths such as "/mail/send/x" fall
			// through to super.doGet.
			if (param.length == 1 && "send".equals(param[0]))
			{
				// Send email
				AbstractAction sendMailAction = new SendMail(this);
				sendMailAction.parse(request, response);
				return;
			}
		}
		catch (NotFoundException ne)
		{
			// 出错时
			request.getRequestDispatcher("/errorpage.jsp").forward(request,
					response);
			return;
		}

		super.doGet(request, response);
	}

	/**
	 * Returns null, so this servlet supplies no add action.
	 */
	@Override
	protected AbstractAction getAddAction()
	{
		return null;
	}
	
	@Override
	protected AbstractAction getDeleteAction(String id)
	{
		return null;
	}
	
	@Override
	protected AbstractAction getListAction()
	{
		return null;
	}

	@Override
	protected AbstractAction getShowAction(String id)
	{
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction()
	{
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id)
	{
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id)
	{
		return null;
	}

	/**
	 * Prefix that ParameterUtil strips from the request URI before splitting it into path
	 * segments.
	 */
	@Override
	protected String getTagkey()
	{
		return "/mail";
	}

	@Override
	protected AbstractAction getUpdateAction(String id)
	{
		return null;
	}

}
