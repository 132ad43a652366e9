/*
 * Returns as JSON the count that CustomerManager.getContactCustomerNum gives for the logged-in
 * user's id, with the error field fixed at "0". The count is fetched before the content type is
 * set and the writer is opened.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ShowContactCustomerNum extends AbstractAction {
	public ShowContactCustomerNum(AbstractHttpServlet servlet){
		super(servlet);
	}
	
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		
		CustomerManager manager = new CustomerManager();
		// There is no failure branch in this action, so once this call returns, the reply always
		// carries error "0" with the count.
		int num = manager.getContactCustomerNum(user.userId);
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("error", "0");
		jsonObject.put("num", num);
		
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
