/*
 * Removes one tag from one customer and answers with JSON whose error field is "0" on success and
 * "1" otherwise. The tag id comes from the path through the constructor, and the customer id comes
 * from the CustomerId request parameter.
 */
package com.evberel.webapi.sub;

import com.evberel.db.TagManager;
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
 * 去掉客户的标签
 * 输入参数：标签id（路径），CustomerId
 */
public class DeleteCustomerTagRelation extends AbstractAction {
	private int tagId = 0;

	public DeleteCustomerTagRelation(AbstractHttpServlet servlet, String id) {
		super(servlet);
		// A non-numeric path id becomes 0.
		this.tagId = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		// A missing or non-numeric CustomerId becomes 0 and is passed on unchanged.
		int customerId = Util.getURLIntParameter(request.getParameter("CustomerId"));
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		try {
			int result = new TagManager().delete(customerId, tagId);
			// A returned count of zero is reported as failure, in the same way as a database
			// error.
			jsonObject.put("error", result > 0 ? "0" : "1");
		} catch (DBException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
