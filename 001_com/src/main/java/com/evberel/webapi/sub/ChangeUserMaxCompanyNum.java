/*
 * Stores a maximum company count for the users named in userIds through
 * UserManager.updateUsersExtInfo and replies with JSON error "0" on success or "1" when the update
 * throws a DBException.
 */
package com.evberel.webapi.sub;

import com.evberel.config.Const;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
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

/**
 * 修改用户公司数量的上限值
 */
public class ChangeUserMaxCompanyNum extends AbstractAction {

	public ChangeUserMaxCompanyNum(AbstractHttpServlet actionServlet) {
		super(actionServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		String userIds = Util.getURLParameter(request.getParameter("userIds"));
		String maxCompanyNum = Util.getURLParameter(request.getParameter("maxCompanyNum"));
		
		// A missing or empty value is stored as "0" rather than being rejected.
		if (maxCompanyNum == null || maxCompanyNum.length()==0){
			maxCompanyNum = "0";
		}
		
		UserManager manager = new UserManager();
		try {
			// userIds is passed on as received, whether it holds one id or several.
			manager.updateUsersExtInfo(userIds, Const.USER_EXT_MAXCOMPANYNUM, maxCompanyNum);
			jsonObject.put("error", "0");
		} catch (DBException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		}
		
		out.println(jsonObject);
		out.flush();
		out.close();
		return;
	}

}
