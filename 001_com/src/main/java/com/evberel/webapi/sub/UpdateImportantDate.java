/*
 * Updates one customer important date from its type, month, day and year request parameters, and
 * answers with a JSON object whose error field is "0" when the manager reports at least one
 * changed row and "1" otherwise.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.ImportantDateManager;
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
 * 修改客户重要日期
 */
public class UpdateImportantDate extends AbstractAction {

	private int id = 0;

	public UpdateImportantDate(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateImportantDate(AbstractHttpServlet servlet, String id) {
		super(servlet);
		// The id from the path string is parsed once here; the one-argument constructor leaves it
		// 0.
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		String type = Util.getURLParameter(request
				.getParameter("ImportantDateType"));
		int month = Util.getURLIntParameter(request
				.getParameter("ImportantDateMonth"));
		int day = Util.getURLIntParameter(request.getParameter("ImportantDateDay"));
		int year = Util.getURLIntParameter(request.getParameter("ImportantDateYear"));
		User user = super.getLoginUser(request);

		// The JSON body goes out under a text/html content type in UTF-8, and the writer is closed
		// after flushing.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		ImportantDateManager idm = new ImportantDateManager();

		int ret = idm.update(id, type, month, day,year, user.userId);
		if (ret > 0) {
			// 更新成功
			jsonObject.put("error", "0");
		} else {
			// 更新失败
			jsonObject.put("error", "1");
		}

		out.println(jsonObject);
		out.flush();
		out.close();
	}

}
