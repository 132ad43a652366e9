/*
 * Sends an e-mail for the logged-in user through the SMTP settings stored for that user, and
 * replies with a JSON status. The settings are loaded first. If they cannot be read or none exist,
 * the request stops with error "1" and nothing is sent. Otherwise the stored host, port,
 * credentials, SSL flag, sender address and signature are combined with the request's recipient,
 * subject, body and attachment list and passed to EmailUtil.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.UserEmailManager;
import com.evberel.exception.DBException;
import com.evberel.exception.MailToIsNullException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.EmailUtil;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;

//发送邮件
public class SendMail extends AbstractAction {
	private static Logger logger = Logger.getLogger(SendMail.class.getName());

	public SendMail(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		String mailAddress = request.getParameter("mailAddress");
		String subject = request.getParameter("subject");
		String mailcontent = request.getParameter("mailcontent");
		String attachFiles = request.getParameter("attachFiles");
		// The real filesystem path of the web app's uploadfiles directory is passed to EmailUtil
		// along with attachFiles.
		String baseFilePath = super.servlet.getServletContext().getRealPath("uploadfiles/");

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		UserEmailManager manager = new UserEmailManager();
		// Stays null both when the lookup throws and when it finds nothing, so the one null check
		// below covers both cases.
		Map<String, Object> result = null;
		try {
			result = manager.getUserEmailSetting(user.userId);
		} catch (DBException e) {
			logger.warn("get user email setting failed", e);
		} catch (SQLException e) {
			logger.warn("get user email setting failed", e);
		}
		if (result == null) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "没有设置可以发送的SMTP信息");
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}

		// 获取信息
		String host = (String) result.get("Host");
		// Port defaults to 25 when the setting has none. The casts require the stored Port and
		// IsSSL values to be Integers.
		int port = 25;
		Integer tmp = (Integer) result.get("Port");
		if (tmp != null) {
			port = tmp.intValue();
		}
		String username = (String) result.get("UserName");
		String password = (String) result.get("UserPwd");
		tmp = (Integer) result.get("IsSSL");
		boolean isSSL = false;
		// Only the value 1 turns SSL on; null or any other number leaves it off.
		if (tmp != null && tmp.intValue() == 1) {
			isSSL = true;
		}
		String from = (String) result.get("EmailAddress");
		String sign = (String) result.get("EmailSign");

		// 追加签名
		if (mailcontent == null) {
			mailcontent = "";
		}
		// A blank or whitespace-only signature is skipped. Otherwise its line breaks become <br/>,
		// so a signature "A\r\nB" is appended as "<br/>A<br/>B".
		if (sign != null && sign.trim().length() > 0) {
			mailcontent += "<br/>" + sign.replaceAll("(\r\n|\n)", "<br/>");
		}

		try {
			EmailUtil.sendEmail(host, port, username, password, isSSL, from, mailAddress, subject, mailcontent, attachFiles, baseFilePath, user.name);
			jsonObject.put("error", "0");
		} catch (EmailException e) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", e.getMessage());
			logger.warn("check email setting failed", e);
		} catch (MailToIsNullException e) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "请设置需要发送的邮箱地址");
			logger.warn("MailToIsNullException", e);
		}

		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
