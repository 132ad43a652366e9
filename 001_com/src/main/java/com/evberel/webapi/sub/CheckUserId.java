/*
 * Reports whether a user id is still free, as JSON with error "0" and result "1" when no user has
 * that id.
 */
package com.evberel.webapi.sub;

import com.evberel.db.UserManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class CheckUserId extends AbstractAction {

	public CheckUserId(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		// No login user is read, so the answer depends only on the userId parameter.
		String userId = Util.getURLParameter(request.getParameter("userId"));
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		UserManager manager = new UserManager();
		boolean result = manager.IsUserIdExist(userId);
		
		jsonObject.put("error", "0");
		// The answer is the inverse of the lookup: an existing id yields "0" and a free one "1".
		jsonObject.put("result", result==false?"1":"0");
		out.println(jsonObject);
		out.flush();
		out.close();
		return;
	}

}
