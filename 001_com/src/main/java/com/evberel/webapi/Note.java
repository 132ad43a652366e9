/*
 * Routes note requests for signed-in users under "/note", and sends anyone not signed in to the
 * sign-in page. A bare "/note" with operation=export runs ExportNote, and a NotFoundException from
 * it shows the error page. Any other request goes to the inherited doGet. The add, delete, update
 * and list factories supply the note actions; the show-page factories return null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddNote;
import com.evberel.webapi.sub.DeleteNote;
import com.evberel.webapi.sub.ExportNote;
import com.evberel.webapi.sub.ListNotes;
import com.evberel.webapi.sub.UpdateNote;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Note extends AbstractHttpServlet {

	private static final long serialVersionUID = 404067310324539321L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 验证用户是否已经登录
		if (!checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}

		String url = request.getRequestURI();
		// 取得url中请求的地址
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		try {
			// Export is taken only with no path segments; other operation values fall through to
			// super.doGet.
			if (param == null || param.length == 0) {
				String operation = Util.getURLParameter(request
						.getParameter("operation"));
				if ("export".equals(operation)) {
					AbstractAction action = new ExportNote(this);
					action.parse(request, response);
					return;
				}
			}
		} catch (NotFoundException ne) {
			// 出错时
			request.getRequestDispatcher("/errorpage.jsp").forward(request,
					response);
			return;
		}
		super.doGet(request, response);
	}

	@Override
	protected String getTagkey() {
		return "/note";
	}

	/**
	 * Builds a DeleteNote bound to this servlet and the given id.
	 */
	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteNote(this, id);
	}

	@Override
	protected AbstractAction getAddAction() {
		return new AddNote(this);
	}

	/**
	 * Returns null, so this servlet supplies no single-note show action.
	 */
	@Override
	protected AbstractAction getShowAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateNote(this, id);
	}

	@Override
	protected AbstractAction getListAction() {
		return new ListNotes(this);
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}
}
