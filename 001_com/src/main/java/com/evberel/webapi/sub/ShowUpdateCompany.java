/*
 * Opens the edit form for a company record. The record is loaded with getCustomerInfo(id, false)
 * and must exist and have type 0, or NotFoundException is thrown. That exception is not a
 * DBException, so it leaves parse. A user without view right, or a DBException anywhere inside the
 * outer try, forwards to errorpage.jsp. Otherwise the company-type fields and the record go to
 * company_modify.jsp.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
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
 * 显示企业修改页面
 *  
 */
public class ShowUpdateCompany extends AbstractAction {
	/**
	 * Company id parsed from the constructor string; it stays 0 with the one-argument constructor.
	 */
	private int id = 0;
	
	public ShowUpdateCompany(AbstractHttpServlet servlet) {
		super(servlet);
	}
	public ShowUpdateCompany(AbstractHttpServlet servlet,String id) {
		super(servlet);
		this.id =  Util.str2Int(id);
	}
	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		CustomerManager manager = new CustomerManager();
		
		try {
			CustomerInfo customerInfo = manager.getCustomerInfo(this.id,false);
			if(customerInfo==null){
				throw new NotFoundException();
			}
			if(0!=customerInfo.type){
				throw new NotFoundException();
			}
			User user = super.getLoginUser(request);
			// Here a failed view check shows the generic error page, whereas ShowPeople uses
			// nopermission.jsp.
			if(!customerInfo.hasViewRight(user,super.getCompany(user.companyId).users)){
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			}
			CustomerFieldManager fieldManager = new CustomerFieldManager();
			// Only SQLException is handled here, and the form still renders. A DBException from
			// the field list reaches the outer catch, so the error page replaces the form.
			try {
				List<Map<String,Object>> fields = fieldManager.list(user.companyId, Const.CUSTOMER_FIELD_TYPE_COMPANY);
				request.setAttribute("fields", fields);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			request.setAttribute("customerInfo",customerInfo);
			request.getRequestDispatcher("/company_modify.jsp").forward(request, response);
		}  catch (DBException e2) {
			e2.printStackTrace();
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
		}
		
	}


	
}
