/*
 * Loads the SMS settings of the logged-in user's company and forwards to the SMS settings page
 * with them in the smsSettings attribute. A failed lookup is logged as a warning, and the page is
 * still shown without that attribute.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CompanySMSManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ShowUpdateSMS extends AbstractAction {

	private static Logger logger = Logger.getLogger(ShowUpdateSMS.class.getName());

	public ShowUpdateSMS(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		User loginUser = super.getLoginUser(request);
		CompanySMSManager dbmanager = new CompanySMSManager();
		try {
			// Settings are looked up by company id, not user id, so every user of one company gets
			// the same settings.
			Map<String, Object> map = dbmanager.getCompanySMSSetting(loginUser.companyId);
			request.setAttribute("smsSettings", map);
		} catch (DBException e) {
			logger.warn("get user sms setting failed", e);
		} catch (SQLException e) {
			logger.warn("get user sms setting failed", e);
		}
		request.getRequestDispatcher("/smsSetting.jsp").forward(request, response);
	}
}
