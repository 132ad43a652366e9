/*
 * Returns one page of notes matching a search key as JSON, limited by the logged-in user's
 * company, admin flags, group and user id. On the first request it also counts all matches to work
 * out the page count. When paging, the caller sends TotalPages back so the count query is skipped.
 * Database failures become an error flag in the JSON rather than an exception.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.NoteManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class SearchAllNote extends AbstractAction {
	public SearchAllNote(AbstractHttpServlet servlet){
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);

		final String key = Util.getURLParameter(request.getParameter("SearchKey"));
		final int offset = Util.getURLIntParameter(request.getParameter("Offset"));
		// This is the page count the caller got from an earlier response; a value below 1 means it
		// is not yet known and must be computed.
		int totalPages = Util.getURLIntParameter(request.getParameter("TotalPages"));
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		
		JSONObject jsonObject = new JSONObject();
		NoteManager manager = new NoteManager();
		try {
			//如果翻页则不需要读取总的页码
			int totalNums = 0;
			if(totalPages<1) {
				totalNums = manager.searchTotalNum(user.companyId, key, user.isAdmin, user.isGroupAdmin, user.groupId, user.userId);
				// This is ceiling division: with a page size of 10, 25 matches give 25/10 = 2, and
				// the remainder of 5 adds one page, so 3.
				totalPages = totalNums / Const.PAGE_SIZE;
				if(totalNums % Const.PAGE_SIZE > 0){
					totalPages++;
				}
			}
			
			// Offset is passed through unchanged with the page size, so whether it counts rows or
			// pages is up to NoteManager.search.
			List<Map<String, Object>> result = manager.search(user.companyId, key, user.isAdmin, user.isGroupAdmin, user.groupId, user.userId, offset, Const.PAGE_SIZE);
			jsonObject.put("error", "0");
			jsonObject.put("notes", result);
			// When paging with a known TotalPages this stays 0, so callers should keep the count
			// from the first response.
			jsonObject.put("totalNums", totalNums);
			jsonObject.put("totalPages", totalPages);
		} catch (DBException e) {
			// Only the error flag is set here, and the JSON is still written below; exceptions
			// other than these two propagate out of parse.
			jsonObject.put("error", "1");
			e.printStackTrace();
		} catch (SQLException e) {
			jsonObject.put("error", "1");
			e.printStackTrace();
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
