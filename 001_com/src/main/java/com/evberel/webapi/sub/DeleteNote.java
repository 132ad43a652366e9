/*
 * Deletes one follow-up note by the path id and answers with JSON. On success it returns error "0"
 * plus the count from the delete, and on a database failure it returns error "1". The admin flag
 * and user id of the logged-in user go to NoteManager along with the id.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.NoteManager;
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

/**
 * 删除跟进记录，管理员可删除任意记录，其他用户只能删除自己创建的
 * 输入参数：id
 * 输出参数：error与result的值，error为0代表成功，1代表失败。
 */
public class DeleteNote extends AbstractAction {
	private int id = 0;

	public DeleteNote(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User loginUser = super.getLoginUser(request);

		NoteManager manager = new NoteManager();
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		try {
			int result = manager.delete(id, loginUser.isAdmin, loginUser.userId, 0);
			// Unlike tag removal, a count of 0 still gives error "0", so clients must read result
			// to know whether a note was removed.
			jsonObject.put("error", "0");
			jsonObject.put("result", result);
		} catch (DBException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			e.printStackTrace();
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
