/*
 * Shows the form for creating a contact, with the company's people-type custom fields set as the
 * fields request attribute. If the field list fails to load, a warning is logged and
 * people_new.jsp is still shown, without that attribute.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 显示创建联系人页面
 *  
 */
public class ShowNewPeople extends AbstractAction {
	

	private static Logger logger = Logger.getLogger(ShowNewPeople.class.getName());
	
	/**
	 * constructor
	 * @param servlet
	 */
	public ShowNewPeople(AbstractHttpServlet servlet) {
		super(servlet);
	}

	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser( request);
		
		CustomerFieldManager manager = new CustomerFieldManager();
		try {
			// Fields are looked up by the user's companyId, so each company's form shows only its
			// own people-type custom fields.
			List<Map<String,Object>> fields = manager.list(user.companyId, Const.CUSTOMER_FIELD_TYPE_PEOPLE);
			request.setAttribute("fields", fields);
		}catch(DBException e){
			logger.warn(e);
		} catch (SQLException e) {
			logger.warn(e);
		}
		request.getRequestDispatcher("/people_new.jsp").forward(request, response);
	}

}
