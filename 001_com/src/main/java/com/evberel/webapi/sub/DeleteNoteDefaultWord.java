/*
 * Deletes a default note word by the constructor id and rebuilds the login user's company word
 * list in its CompanyInfo. It then writes a JSON reply: error is "0" when the delete, getCompany
 * and list calls all return, and "1" when DBException or SQLException is thrown.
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

/**
 * 删除客户动态及联系记录词语
 * 输入参数：id
 * 输出参数：error的值，0代表删除成功，1代表删除失败。
 */
public class DeleteNoteDefaultWord extends AbstractAction {
	/**
	 * Id of the word to delete. It stays 0 with the one-argument constructor.
	 */
	private int id = 0;
	
	public DeleteNoteDefaultWord(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteNoteDefaultWord(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8"); 
		PrintWriter out = response.getWriter(); 
		JSONObject jsonObject = new JSONObject();
		User user = super.getLoginUser(request);
		NoteDefaultWordManager manager = new NoteDefaultWordManager();
		try {
			// Nothing returned by delete is read, so the list is rebuilt even when no row matched.
			manager.delete(id);
			CompanyInfo company = super.getCompany(user.companyId);
			// The whole list is replaced from manager.list rather than having one entry removed.
			company.noteDefaultWords = manager.list(user.companyId);
			jsonObject.put("error", "0");
		} catch (DBException e) {
			// A failure in list after a successful delete also reports "1".
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush(); 
        out.close();
	}

}
