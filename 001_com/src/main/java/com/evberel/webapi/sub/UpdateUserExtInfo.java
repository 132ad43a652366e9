/*
 * Saves the login user's page-size preference from the pageNum parameter and reports the outcome
 * as a JSON error flag. The value goes to the database first. Only after that succeeds is it
 * copied into the user's in-memory extInfo map, so an exception leaves the cached value unchanged.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class UpdateUserExtInfo extends AbstractAction {

	private static Logger logger = Logger.getLogger(UpdateUserExtInfo.class.getName());
	
	public UpdateUserExtInfo(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		int pageNum = Util.getURLIntParameter(request.getParameter("pageNum"));
		// A missing, zero or negative value falls back to 10; for example, pageNum=-5 stores "10".
		if(pageNum <= 0) {
			pageNum = 10;
		}
		
		User user = super.getLoginUser(request);
		UserManager manager = new UserManager();
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		try {
			manager.updateExtInfo(user.userId, Const.USER_EXT_PAGESIZE, String.valueOf(pageNum));
			jsonObject.put("error", "0");
			// Creates the map when the user has none yet, putting the value under key 1; an
			// existing map is updated under Const.USER_EXT_PAGESIZE.
			if(user.extInfo == null) {
				Map<Integer, String> item = new HashMap<Integer, String>();
				item.put(1, String.valueOf(pageNum));
				user.extInfo = item;
			} else {
				user.extInfo.put(Const.USER_EXT_PAGESIZE, String.valueOf(pageNum));
			}
		} catch (DBException e) {
			jsonObject.put("error", "1");
			logger.warn("update user ext info failed", e);
		} catch (SQLException e) {
			jsonObject.put("error", "1");
			logger.warn("update user ext info failed", e);
		}
		
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
