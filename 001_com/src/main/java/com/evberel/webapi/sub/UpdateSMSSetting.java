/*
 * Saves the company's SMS gateway credentials after checking them against the gateway. The
 * company's SMSManager validates the serial number, password and signature, and the values are
 * stored only when check returns without an SMSException, either by updating the existing row or
 * by adding one when the update touched none. The outcome goes back as JSON with error and, on
 * failure, errorMsg.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CompanySMSManager;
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

import org.apache.log4j.Logger;

public class UpdateSMSSetting extends AbstractAction {
	
	private static Logger logger = Logger.getLogger(UpdateSMSSetting.class.getName());
	
	public UpdateSMSSetting(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException,

			NotFoundException {
		String serialNumber=Util.getURLParameter(request.getParameter("serialNumber"));
		String serialPassword=Util.getURLParameter(request.getParameter("serialPassword"));
		String signature=Util.getURLParameter(request.getParameter("signature"));
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		User user=super.getLoginUser(request);
		
		try{
			SMSManager sm=SMSManager.getInstance(user.companyId);
			try{
				// error is set to "0" before the database calls, so an exception from them reaches
				// the outer catch, which overwrites it with "1" and a fixed message.
				sm.check(serialNumber, serialPassword, signature);
				jsonObject.put("error", "0");
				CompanySMSManager csm=new CompanySMSManager();
				// The fourth argument is passed as an empty string in both the update and the add.
				int ret=csm.update(user.companyId, serialNumber, serialPassword, "", signature);
				// ret 0 means no row matched this company, so a new one is inserted; together the
				// two calls act as an insert-or-update.
				if(ret==0){
					csm.add(user.companyId, serialNumber, serialPassword, "", signature);
				}
			}catch(SMSException e){
				jsonObject.put("error", "1");
				jsonObject.put("errorMsg", e.getMessage());
			}
		}catch(Exception e){
			logger.warn("get sms client failed",e);
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "短信平台验证失败");
		}

		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
