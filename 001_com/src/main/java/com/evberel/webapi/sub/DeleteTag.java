/*
 * Deletes a tag by id and answers with JSON holding "error" and the delete call's "result". After
 * a successful delete, it reloads the login user's company tag list into the CompanyInfo returned
 * by getCompany.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.db.TagManager;
import com.evberel.exception.DBException;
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
 * 删除客户联系人标签
 * 输入参数：Id
 * 输出参数：error与result的值
 */
public class DeleteTag extends AbstractAction {
	private int id = 0;
	
	public DeleteTag(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteTag(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		TagManager manager = new TagManager();
		// The company id is read before the delete so the tag list can be reloaded for that
		// company afterwards.
		int companyId = super.getLoginUser(request).companyId;
		try {
			int result = manager.delete(id);
			JSONObject jsonObject = new JSONObject();
			// A result of 0 or less means nothing was deleted, so the reply is error "1" and the
			// company's tag list is left as it is.
			if (result<=0) {
				jsonObject.put("error", "1");
			} else {
				jsonObject.put("error", "0");
				CompanyInfo company = super.getCompany(companyId);
				try {
					company.tags = manager.list(companyId);
				} catch (DBException e) {
					e.printStackTrace();
				}
			}
			response.setContentType("text/html;charset=utf-8"); 
			PrintWriter out = response.getWriter();
			jsonObject.put("result", result);
			out.println(jsonObject);
			out.flush(); 
	        out.close();	 
		} catch (DBException e) {
			e.printStackTrace();
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			out.println("{\"error\":\"1\"}");
			out.close();
		}
	}

}
