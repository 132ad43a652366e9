/*
 * Deletes a deal category by the constructor id and writes a JSON reply with error "0" or "1".
 * When delete reports a positive count, it reloads the company's category list from
 * DealCategoryManager.list into the CompanyInfo object returned by getCompany. Later readers of
 * that object then see the change.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.DealCategoryManager;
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
 * 删除商机阶段
 * 输入参数：id
 * 输出参数：error的值，0代表成功，1代表失败。
 */
public class DeleteDealCategory extends AbstractAction {
	private int id = 0;
	
	public DeleteDealCategory(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public DeleteDealCategory(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8"); 
		PrintWriter out = response.getWriter(); 
		JSONObject jsonObject = new JSONObject();
		// The login user supplies the companyId whose category list is reloaded.
		User user = super.getLoginUser(request);
		DealCategoryManager manager = new DealCategoryManager();
		try {
			int result = manager.delete(id);
			// A result of 0 skips the reload but still replies with error "0".
			if (result>0) {
				CompanyInfo company = super.getCompany(user.companyId);
				// If list throws, the catch sets error "1" even though the delete has already run.
				company.dealCategorys = manager.list(user.companyId);
			}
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
