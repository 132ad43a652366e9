/*
 * Handles a request to add a customer category for the logged-in user's company and answers with a
 * JSON object. It reads categoryName and categoryType and inserts them through
 * CustomerCategoryManager. On success it reloads the company's category list into the CompanyInfo
 * returned by getCompany, so that object includes the new category. A DBException or SQLException
 * gives error "1"; otherwise the reply is error "0" with the returned categoryId.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerCategoryManager;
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

public class AddCustomerCategory  extends AbstractAction
{
	public AddCustomerCategory(AbstractHttpServlet servlet)
	{
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException 
	{				
		String categoryName = Util.getURLParameter(request.getParameter("categoryName"));
		int categoryType = Util.getURLIntParameter(request.getParameter("categoryType"));
		
		User user = super.getLoginUser(request);
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		CustomerCategoryManager manager = new CustomerCategoryManager();
		try {
			int id = manager.add(user.companyId, categoryName, categoryType, user.userId);
			
			// Only a positive id triggers the reload; the reply still reports error "0" with
			// whatever id add returned.
			if(id > 0) {
				CompanyInfo company = super.getCompany(user.companyId);
				company.customerCategorys = manager.list(user.companyId, Const.CUSTOMER_CATEGORY_COMPANY);
			}
			jsonObject.put("error", "0");
			jsonObject.put("categoryId", id);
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
