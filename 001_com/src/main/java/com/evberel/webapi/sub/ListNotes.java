/*
 * Returns a JSON list of notes for the login user's company. The notes are either those of one
 * deal or those of the customers named in subjectIds. The rows go out under "notes" with "error"
 * set to "0". A database failure from either query yields the body {"error":"1"} instead.
 */
package com.evberel.webapi.sub;

import com.evberel.db.NoteManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ListNotes extends AbstractAction {

	public ListNotes(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		String subjectIds = Util.getURLParameter(request
				.getParameter("subjectIds"));
		int dealId = Util.getURLIntParameter(request.getParameter("dealId"));
		NoteManager manager = new NoteManager();
		try {
			List<Map<String, Object>> result = null;
			// A positive dealId takes precedence, so subjectIds is ignored whenever a deal is
			// given; a dealId of 0 or below falls back to the customer query.
			if (dealId > 0) {
				result = manager.listDealNotes(dealId, false, super.getLoginUser(request).companyId);
			} else {
				result = manager.listCustomerNotes(subjectIds, super.getLoginUser(request).companyId);
			}
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("error", "0");
			jsonObject.put("notes", result);
			out.println(jsonObject);
			out.flush();
			out.close();
		} catch (DBException e) {
			e.printStackTrace();
			response.getWriter().println("{\"error\":\"1\"}");
		} catch (SQLException e) {
			e.printStackTrace();
			response.getWriter().println("{\"error\":\"1\"}");
		}
	}
}
