/*
 * Changes the text of one preset note phrase and replies with JSON. After the update, the
 * company's cached phrase list in CompanyInfo is reloaded from the database. A database exception
 * from either step gives error "1", otherwise "0".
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

public class UpdateNoteDefaultWord extends AbstractAction {

	private int id = 0;

	public UpdateNoteDefaultWord(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateNoteDefaultWord(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException,

			NotFoundException {
		String defaultword = Util.getURLParameter(request
				.getParameter("defaultword"));

		User user = super.getLoginUser(request);
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		NoteDefaultWordManager wm = new NoteDefaultWordManager();
		try {
			// The returned count is ignored, so "0" here means only that neither call threw.
			wm.update(id, defaultword, user.userId);
			CompanyInfo ci = super.getCompany(user.companyId);
			ci.noteDefaultWords = wm.list(user.companyId);
			jsonObject.put("error", "0");
		} catch (DBException e) {
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			jsonObject.put("error", "1");
		}

		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
