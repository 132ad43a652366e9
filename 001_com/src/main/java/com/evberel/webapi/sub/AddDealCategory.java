/*
 * Creates a deal category for the login user's company and returns its id as JSON. After an insert
 * that yields a positive id, it replaces the dealCategorys list on the CompanyInfo object returned
 * by getCompany with a fresh read from DealCategoryManager.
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

public class AddDealCategory extends AbstractAction {

	public AddDealCategory(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		String name = Util.getURLParameter(request.getParameter("categoryName"));
		User user = super.getLoginUser(request);

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		DealCategoryManager manager = new DealCategoryManager();
		try {
			int id = manager.add(user.companyId, name, user.userId);
			// Only a positive id triggers the reload; a zero or negative id still reports error 0
			// along with that id.
			if (id > 0) {
				CompanyInfo company = super.getCompany(user.companyId);
				company.dealCategorys = manager.list(user.companyId);
			}
			jsonObject.put("error", "0");
			jsonObject.put("dealCategoryId", id);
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
