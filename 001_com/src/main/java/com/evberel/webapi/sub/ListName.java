/*
 * Answers a name search for the term parameter with a bare JSON array, scoped by the login user's
 * company and rights. NameManager.searchName receives the company id, the term, the admin flag,
 * the user id and a group id, and its result is converted with JSONArray.fromObject.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.NameManager;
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

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;

public class ListName extends AbstractAction {
	private static Logger logger = Logger.getLogger(ListName.class.getName());

	public ListName(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {

		response.setContentType("text/html;charset=utf-8");

		User user = super.getLoginUser(request);

		PrintWriter out = response.getWriter();

		// The array starts empty, so a failed search still prints [] instead of no body.
		JSONArray array = new JSONArray();

		String term = Util.getURLParameter(request.getParameter("term"));

		NameManager manager = new NameManager();
		int companyId = super.getLoginUser(request).companyId;
		// Group id 0 is passed unless the user is a group admin, whose own groupId is passed
		// instead; a group admin of group 7, for example, searches with 7.
		int groupId = 0;
		if (user.isGroupAdmin) {
			groupId = user.groupId;
		}
		
		try {
			array = JSONArray.fromObject(manager.searchName(companyId, term,
					user.isAdmin, user.userId, groupId));
		} catch (DBException e) {
			// Both database failures are only logged, and the reply falls back to the empty array.
			logger.warn("get customer (company) name failed", e);
		} catch (SQLException e) {
			logger.warn("get customer (company) name failed", e);
		}

		out.println(array);
		out.flush();
		out.close();
	}

}
