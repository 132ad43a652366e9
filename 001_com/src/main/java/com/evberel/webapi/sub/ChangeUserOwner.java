/*
 * Moves ownership from the oldOwner user to newOwner through UserManager.modifyOwner, replying
 * with JSON error "0" on success or "1" when either database exception is thrown.
 */
package com.evberel.webapi.sub;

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

public class ChangeUserOwner extends AbstractAction {
	
	/** 日志记录. */
	private static Logger logger = Logger
			.getLogger(ChangeUserOwner.class.getName());

	public ChangeUserOwner(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		String oldOwner = Util.getURLParameter(request.getParameter("oldOwner"));
		String newOwner = Util.getURLParameter(request.getParameter("newOwner"));
		
		// If either owner is missing or empty, the method returns before writing any JSON, so the
		// response body is empty.
		if (oldOwner == null || oldOwner.length()==0){
			return;
		}
		if (newOwner == null || newOwner.length()==0){
			return;
		}
		
		UserManager manager = new UserManager();
		try {
			manager.modifyOwner(oldOwner, newOwner);
			// Error "0" is set only after modifyOwner returns without throwing.
			jsonObject.put("error", "0");
		} catch (DBException e) {
			jsonObject.put("error", "1");
			logger.warn("modify Owner failed", e);
		} catch (SQLException e) {
			jsonObject.put("error", "1");
			logger.warn("modify Owner failed", e);

		}
		// The reply is written on every path that got past the parameter checks.
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
