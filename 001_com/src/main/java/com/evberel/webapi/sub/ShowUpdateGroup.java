/*
 * Serves the edit form for one group: it looks up the group by the numeric id given at
 * construction, copies its name and id into request attributes and forwards to the group edit
 * page. A null result, a null first row or a caught database error all end in NotFoundException
 * instead.
 */
package com.evberel.webapi.sub;

import com.evberel.db.GroupManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowUpdateGroup extends AbstractAction {

	/**
	 * Group id parsed from the path text; stays 0 when the one-argument constructor is used.
	 */
	private int id = 0;
	
	public ShowUpdateGroup(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public ShowUpdateGroup(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		GroupManager dbmanager = new GroupManager();
		try {
			List<Map<String, Object>> result = dbmanager.getGroupInfo(id);
			// Only the first row is read, and the keys GroupName and GroupId must match the column
			// names getGroupInfo returns.
			if (result != null && result.get(0) != null) {
				request.setAttribute("groupName", result.get(0).get("GroupName"));
				request.setAttribute("groupId", result.get(0).get("GroupId"));
				request.getRequestDispatcher("/groups_modify.jsp").forward(request, response);
				// The return skips the throw below, so reaching that throw means nothing usable
				// was found.
				return;
			}
		} catch (DBException e) {
			// Database errors are only printed and then fall through to NotFoundException.
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		throw new NotFoundException();
	}

}
