/*
 * Tests mail server settings posted by the logged-in user and saves them only if the test passes.
 * EmailUtil.checkEmailSetting runs first; an EmailException stops the request there, so nothing is
 * stored, and the reply is error "1" with the exception message as errorMsg. After a passing check
 * the settings are written by an update, with an insert as fallback. A database failure at that
 * stage gives error "1" without errorMsg.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.UserEmailManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.EmailUtil;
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

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;

public class CheckEmailSetting extends AbstractAction {
    
    /**
     * 日志记录
     */
    private static Logger logger = Logger.getLogger(CheckEmailSetting.class.getName());

	public CheckEmailSetting(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		
		String host = Util.getURLParameter(request.getParameter("host"));
		int port = Util.getURLIntParameter(request.getParameter("port"));
		String username = Util.getURLParameter(request.getParameter("username"));
		String password = Util.getURLParameter(request.getParameter("password"));
		// SSL is on only when the value is exactly "1"; any other value, or none, means off.
		boolean isSSL = "1".equals(Util.getURLParameter(request.getParameter("isSSL")));
		String emailAddress = Util.getURLParameter(request.getParameter("emailAddress"));
		String sign = Util.getURLParameter(request.getParameter("sign"));
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		try {
			EmailUtil.checkEmailSetting(host, port, username, password, isSSL, emailAddress);
			UserEmailManager manager = new UserEmailManager();
			// Error "0" is set before saving, so a save failure must overwrite it with "1".
			jsonObject.put("error", "0");
			try {
				int result = manager.update(user.userId, host, port, username, password, isSSL, emailAddress, sign);
				// An update that changed no rows means the user has no stored settings yet, so a
				// new row is added. Together the two calls act as an insert-or-update.
				if (result == 0) {
					manager.add(user.userId, host, port, username, password, isSSL, emailAddress, sign);
				}
			} catch (SQLException e) {
				logger.warn("update user email setting failed", e);
				jsonObject.put("error", "1");
			} catch (DBException e) {
				logger.warn("update user email setting failed", e);
				jsonObject.put("error", "1");
			}
		} catch (EmailException e) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", e.getMessage());
			logger.warn("check email setting failed", e);
		}

		// The reply is written on every path, including after a failed check or save.
		out.println(jsonObject);
		out.flush();
		out.close();
		return;
	}

}
