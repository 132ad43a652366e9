/*
 * Serves the activity page and its note feed: a bare /activity forwards to activity.jsp, and
 * /activity/list returns one page of a user's notes as JSON. doGet is overridden whole, so the
 * inherited action routing is bypassed and every factory below returns null. The login check is
 * repeated here, but an unauthenticated visitor is redirected to signin without a return url.
 */
package com.evberel.webapi;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.NoteManager;
import com.evberel.exception.DBException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class Activity extends AbstractHttpServlet {

	private static final long serialVersionUID = -3689666145115904997L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		String url = request.getRequestURI();
		String param[] = ParameterUtil.getParameters(url, getTagkey());
		if (param == null || param.length == 0) {
			request.getRequestDispatcher("/activity.jsp").forward(request,
					response);
			return;
		}
		// Non-admins may only list their own notes; any other requested UserId, including a
		// missing one, is replaced with their own id.
		if (param.length == 1 && "list".equals(param[0])) {
			User user = super.getLoginUser(request);
			String userId = Util.getURLParameter(request.getParameter("UserId"));
			if(!(user.isAdmin || user.userId.equals(userId))){
				userId = user.userId;
			}
			// Offset is passed straight to the query, with Const.PAGE_SIZE rows per page.
			int offset = Util.getURLIntParameter(request.getParameter("Offset"));
			int totalPages = Util.getURLIntParameter(request.getParameter("TotalPages"));
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			NoteManager manager = new NoteManager();
			try {
				int totalNums = 0; 
				// Notes are counted only when the client sends no positive TotalPages. If
				// PAGE_SIZE were 20, 45 notes give 45/20 = 2 pages plus 1 for the remainder, so 3.
				// When the client does send TotalPages, totalNums is reported as 0.
				if(totalPages <1){
					totalNums = manager.getUserNotesTotalNum(userId);
				 totalPages = totalNums/Const.PAGE_SIZE;
				 if(totalNums%Const.PAGE_SIZE > 0){
					 totalPages ++ ;
				 }
				}
				List<Map<String, Object>> result = manager.getUserNotes(userId, offset, Const.PAGE_SIZE);
				jsonObject.put("error", "0");
				jsonObject.put("notes", result);
				jsonObject.put("totalNums", totalNums);
				jsonObject.put("totalPages", totalPages);
			} catch (DBException e) {
				jsonObject.put("error", "1");
				e.printStackTrace();
			} catch (SQLException e) {
				jsonObject.put("error", "1");
				e.printStackTrace();
			}
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
	}

	@Override
	protected AbstractAction getAddAction() {
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getListAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return null;
	}

	@Override
	protected String getTagkey() {
		return "/activity";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

}
