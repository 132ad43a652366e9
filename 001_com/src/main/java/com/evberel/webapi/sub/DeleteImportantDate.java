/*
 * Deletes one customer important-date record by the constructor id and writes a JSON reply. error
 * is "0" when ImportantDateManager.delete returns a positive count, and "1" otherwise.
 */
package com.evberel.webapi.sub;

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
 * 删除客户纪念日
 * 输入参数：id
 * 输出参数：error的值，0代表删除成功，1代表删除失败。
 */
public class DeleteImportantDate extends AbstractAction {
	/**
	 * Id of the record to delete. It stays 0 unless the two-argument constructor set it.
	 */
	private int id = 0;
	
	public DeleteImportantDate(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteImportantDate(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8"); 
		PrintWriter out = response.getWriter(); 
		JSONObject jsonObject = new JSONObject();
		ImportantDateManager manager = new ImportantDateManager();
		// No exception is caught here, so the returned count alone decides the reply. For example,
		// a return of 0 gives error "1".
		int result = manager.delete(id);
		if (result>0) {
			jsonObject.put("error", "0");
		} else {
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		out.flush(); 
        out.close();
	}

}
