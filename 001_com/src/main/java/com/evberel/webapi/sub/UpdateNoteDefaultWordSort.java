/*
 * Reorders the company's default note words from an order string of name=id pairs joined by &,
 * giving each pair its position as the sort value. When at least one word was updated, the
 * company's cached word list is reloaded from the database, and the reply is always error "0".
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.NoteDefaultWordManager;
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

public class UpdateNoteDefaultWordSort extends AbstractAction {

	public UpdateNoteDefaultWordSort(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException,

			NotFoundException {
		String order = Util.getURLParameter(request.getParameter("order"));

		NoteDefaultWordManager wm = new NoteDefaultWordManager();
		User user = super.getLoginUser(request);
		int ret = 0;
		if (order != null && order.trim().length() > 0) {
			// Example: "w=5&w=9" gives word 5 sort 0 and word 9 sort 1, leaving ret at 2; blank
			// pieces and pieces without exactly one = are skipped and take no position.
			String[] list = order.split("&");
			for (String o : list) {
				if (o.trim().length() == 0) {
					continue;
				}
				String[] arr = o.split("=");
				if (arr.length == 2) {
					int defaultWordId = Util.str2Int(arr[1]);
					wm.updateSort(defaultWordId, ret, user.userId);
					ret++;
				}
			}
		}
		if (ret > 0) {
			CompanyInfo ci = super.getCompany(user.companyId);
			try {
				// A reload failure is only printed, leaving the old cached list in place.
				ci.noteDefaultWords = wm.list(user.companyId);
			} catch (DBException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("error", "0");
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
