/*
 * Handles an edit of one deal category. It reads the new name and color from the request and
 * updates the category with the given id as the logged-in user. It replies with JSON: error 0 on
 * success, 1 on a database failure. A positive update result triggers a reload of the company's
 * cached deal category list, so later pages show the new name and color.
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

public class UpdateDealCategory extends AbstractAction {

	/**
	 * Category id from the path; 0 when the one-argument constructor is used.
	 */
	private int id = 0;

	public UpdateDealCategory(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateDealCategory(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		String categoryName = Util.getURLParameter(request.getParameter("categoryName"));
		String color = Util.getURLParameter(request.getParameter("color"));
		
		User loginUser = super.getLoginUser(request);

		// The writer is prepared first, so both the success path and the caught-failure paths end
		// by writing the same one-line JSON reply.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		DealCategoryManager dealCategoryManager = new DealCategoryManager();
		try {
			int categoryId = dealCategoryManager.update(id,categoryName, color, loginUser.userId);
			// A result of 0 or less still reports error 0; only the cache reload is skipped.
			if (categoryId > 0) {
				CompanyInfo company = super.getCompany(loginUser.companyId);
				company.dealCategorys = dealCategoryManager.list(loginUser.companyId);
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
