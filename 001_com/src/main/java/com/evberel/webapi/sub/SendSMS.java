/*
 * Sends a text message for the logged-in user's company to one or more mobile numbers separated by
 * semicolons, then records the message with the related customer ids and the sender. The sending
 * step checks its inputs and throws SMSException, whose message is returned to the caller. Logging
 * runs only after a successful send. The result is a JSON object with an error flag and, on
 * failure, a message.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.SMSMessageManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.exception.SMSException;
import com.evberel.sms.SMSManager;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

//发送手机短信
public class SendSMS extends AbstractAction {
	public SendSMS(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		String mobiles = Util.getURLParameter(request.getParameter("mobiles"));
		String content = Util.getURLParameter(request.getParameter("content"));
		// Both customer ids are used only for the log record, not for sending.
		final int customerId = Util.getURLIntParameter(request.getParameter("customerId"));
		final int parentCustomerId = Util.getURLIntParameter(request.getParameter("parentCustomerId"));
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		
		JSONObject jsonObject = new JSONObject();
		try {
			sentSMS(user, mobiles, content);
			
			// The flag is set to success before logging, and the inner catch may overwrite it, so
			// a logging failure reports error 1 even though the message was already sent.
			jsonObject.put("error", "0");
			
			//短信写系统日志
			SMSMessageManager smsManager = new SMSMessageManager();
			try {
				smsManager.add(mobiles, content, customerId, parentCustomerId, user.userId);
			} catch (DBException e) {
				jsonObject.put("error", "1");
				// This uses the same message text as the outer DBException handler, so the caller
				// cannot tell a failed send from a failed log write.
				jsonObject.put("errorMsg", "从数据库中读取短信平台帐号信息失败，请稍候重试");
			}
		} catch (DBException e1) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "从数据库中读取短信平台帐号信息失败，请稍候重试");
		} catch (SMSException e) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", e.getMessage());
		} 
		out.println(jsonObject);
		out.flush();
		out.close();
	}
	
	/**
	 * Empty numbers or content fail before SMSManager is fetched, so no company lookup happens for
	 * invalid input.
	 */
	private void sentSMS(User user, String mobiles, String content) throws DBException, SMSException{
		if(mobiles == null || mobiles.length() == 0){
			throw new SMSException("无合格号码");
		}
		if(content == null || content.length() == 0){
			throw new SMSException("短信内容为空");
		}
		
		SMSManager manager = SMSManager.getInstance(user.companyId);
		// Splitting on ";" turns "a;b" into two recipients; a trailing ";" is dropped by
		// String.split, but an empty entry between two separators is kept.
		manager.send(mobiles.split(";"), content);
	}

}
