/*
 * Shows the form for creating a new company and enforces a per-user cap on how many companies the
 * user may create. The cap is read from the user's extended info of type USER_EXT_MAXCOMPANYNUM
 * and parsed to an int. Only a positive cap is checked against the user's current company count.
 * At or over the cap, the request forwards to the over-limit page. Otherwise the company's
 * company-type custom fields are loaded for company_new.jsp.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *显示所有新建公司页面  
 */
public class ShowNewCompany extends AbstractAction {

	/**
	 * constructor
	 * @param servlet
	 */
	public ShowNewCompany(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		User user = super.getLoginUser( request);
		/*
		 * 限定创建个数
		 */
		UserManager userManager = new UserManager();
		String extValue = null;
		// A failed lookup is only printed and leaves extValue null; whatever str2Int makes of that
		// decides whether the cap applies.
		try {
			extValue = userManager.getExtInfoByType(user.userId, Const.USER_EXT_MAXCOMPANYNUM);
		}  catch (DBException e1) {
			e1.printStackTrace();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		int maxCompanyNum = Util.str2Int(extValue);
		if(maxCompanyNum>0){
			CustomerManager customerManager = new CustomerManager();
			int currentCompanyNum = customerManager.getUserCompanyNum(user.userId);
			// Example: with a cap of 5, a user with 5 companies is sent to the over-limit page,
			// while a user with 4 sees the form. addNum is 1 because the form creates one company.
			if(maxCompanyNum<=currentCompanyNum){
				request.setAttribute("currentNum", currentCompanyNum);
				request.setAttribute("addNum", 1);
				request.setAttribute("maxNum", maxCompanyNum);
				request.getRequestDispatcher("/company_new_error_overMax.jsp").forward(request, response);
				return;
			}
		}
		CustomerFieldManager manager = new CustomerFieldManager();
		// If the field list fails to load, the error is only printed and the form renders without
		// a fields attribute.
		try {
			List<Map<String,Object>> fields = manager.list(user.companyId, Const.CUSTOMER_FIELD_TYPE_COMPANY);
			request.setAttribute("fields", fields);
		}catch(DBException e){
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		request.getRequestDispatcher("/company_new.jsp").forward(request, response);
	}

}
