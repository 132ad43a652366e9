/*
 * Deletes one customer field by the id given at construction and writes a JSON reply. error is "0"
 * when the delete call returns without a database exception, and "1" when it throws DBException or
 * SQLException.
 */
package com.evberel.webapi.sub;

import com.evberel.db.CustomerFieldManager;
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
 * 删除客户字段
 * 输入参数：id
 * 输出参数：error的值，0代表删除成功，1代表删除失败。
 */
public class DeleteCustomerField extends AbstractAction {
	/**
	 * Id of the field to delete. It stays 0 when the one-argument constructor is used.
	 */
	private int id = 0;
	
	public DeleteCustomerField(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteCustomerField(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8"); 
		PrintWriter out = response.getWriter(); 
		JSONObject jsonObject = new JSONObject();
		CustomerFieldManager manager = new CustomerFieldManager();
		try {
			// Success here means only that no exception was thrown; nothing returned by delete is
			// read.
			manager.delete(id);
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
