/*
 * Saves a note about a subject for the logged-in user and answers with a JSON object holding
 * "error" and "noteId". The ids are read through Util helpers, the dates through Util.str2Date2,
 * and the text fields as raw parameters. Every note is stored with visibility 1 and an empty
 * permissions id. A database failure is logged rather than thrown, so the caller always gets a
 * JSON reply.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.NoteManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class AddNote extends AbstractAction {
	private static Logger logger = Logger.getLogger(AddNote.class.getName());

	public AddNote(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException {

		int parentCustomerId = Util.getURLIntParameter(request.getParameter("ParentCustomerId"));
		int subjectId = Util.getURLIntParameter(request.getParameter("SubjectId"));
		// SubjectName, AttachFiles, DealName and Remark are taken as raw parameter values and do
		// not pass through Util.getURLParameter.
		String subjectName = request.getParameter("SubjectName");
		int subjectType = Util.getURLIntParameter(request.getParameter("SubjectType"));
		String attachFiles = request.getParameter("AttachFiles");
		int dealId = Util.getURLIntParameter(request.getParameter("DealId"));
		String dealName = request.getParameter("DealName");
		Date noteDate = Util.str2Date2(request.getParameter("NoteDate"));
		Date nextContactDate = Util.str2Date2(request.getParameter("NextContactDate"));

		// When str2Date2 yields null, the note is dated with the current time. NextContactDate
		// gets no such default and may be stored as null.
		if (noteDate == null) {
			noteDate = new Date();
		}

		User loginUser = super.getLoginUser(request);
		String userId = loginUser.userId;
		String userName = loginUser.name;
		int companyId = loginUser.companyId;
		String remark = request.getParameter("Remark");
		String tmp = request.getParameter("InvalidContact");
		boolean invalidContact = false;
		// Only the exact string "1" marks the contact invalid; any other value or a missing
		// parameter leaves it false.
		if ("1".equals(tmp)) {
			invalidContact = true;
		}
		int noteVisible = 1;
		String permissionsId = "";

		NoteManager manager = new NoteManager();
		// It starts at 0 so that a DB exception leaves it 0, and the reply then reports error "1".
		int noteId = 0;
		try {
			noteId = manager.add(subjectId, subjectName, subjectType, attachFiles, noteDate, nextContactDate, remark, noteVisible, permissionsId, parentCustomerId, companyId, userId, userName, dealId, dealName, invalidContact);
		} catch (DBException e) {
			logger.warn("db exception", e);
		}

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		// 数据库出错或add()返回0、-1时记录没有保存
		jsonObject.put("error", noteId > 0 ? "0" : "1");
		// The raw value is always included, so on failure the caller sees 0 or whatever
		// non-positive number add() returned.
		jsonObject.put("noteId", noteId);
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
