/*
 * Serves the "/noteDefaultWord" path for managing a company's default note words. doGet requires a
 * logged-in user. A bare path with operation "sort" runs the sort action, a bare path without an
 * operation shows notedefaultword.jsp, and everything else goes to AbstractHttpServlet.doGet. The
 * overridden factory methods return actions only for add, update and delete; the list, show and
 * confirm-page factories return null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddNoteDefaultWord;
import com.evberel.webapi.sub.DeleteNoteDefaultWord;
import com.evberel.webapi.sub.UpdateNoteDefaultWord;
import com.evberel.webapi.sub.UpdateNoteDefaultWordSort;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoteDefaultWord extends AbstractHttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * A NotFoundException raised by the sort action sends the request to errorpage.jsp. An unknown
	 * operation, or a path with segments, goes on to the superclass handler.
	 */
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
			if (param == null || param.length == 0) {
				String operation = Util.getURLParameter(request
						.getParameter("operation"));
				if (operation == null || operation.trim().length() == 0) {
					request.getRequestDispatcher("/notedefaultword.jsp").forward(request, response);
					return;
				}
				if("sort".equals(operation)){
					// The servlet passes itself to the action constructors, here and in the
					// factory methods below.
					AbstractAction updataDefaultWordSortAction=new UpdateNoteDefaultWordSort(this);
					updataDefaultWordSortAction.parse(request, response);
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
	protected AbstractAction getAddAction() {
		return new AddNoteDefaultWord(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteNoteDefaultWord(this, id);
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
		return "/noteDefaultWord";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateNoteDefaultWord(this, id);
	}

}
