/*
 * Handles two kinds of deal edit through one entry point. When a positive DealStatus is sent, it
 * only changes the deal's status, passing the DealName value along. It then replies with JSON:
 * error 0 when the update returns 1, and 1 otherwise. Without a positive status, it reads the full
 * deal form and saves it through DealManager.update. The browser is then redirected to the deal's
 * page, or forwarded to the error page on a database failure.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class UpdateDeal extends AbstractAction {

	private int id = 0;

	public UpdateDeal(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateDeal(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException, NotFoundException {
		// Content type and writer are set up before the branch, but only the status branch writes
		// JSON; the form branch redirects or forwards.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();

		User loginUser = super.getLoginUser(request);
		int dealStatus = Util.getURLIntParameter(request.getParameter("DealStatus"));
		String dealName = Util.getURLParameter(request.getParameter("DealName"));
		// A status of 0 or less selects the full form edit below.
		if (dealStatus > 0) {
			DealManager dealmanager = new DealManager();
			try {
				int result = dealmanager.updateDealStatus(id, dealStatus, dealName, loginUser.userId, loginUser.companyId);
				// Only a result of exactly 1 counts as success; any exception here, checked or
				// not, is printed and reported as error 1.
				jsonObject.put("error", result == 1 ? "0" : "1");
			} catch (Exception e) {
				e.printStackTrace();
				jsonObject.put("error", "1");
			}
			out.println(jsonObject);
			out.flush();
			out.close();
		} else {
			String userId = loginUser.userId;
			String userName = loginUser.name;
			int companyId = loginUser.companyId;
			int customerId = Util.getURLIntParameter(request.getParameter("customerId"));
			String customerName = Util.getURLParameter(request.getParameter("customerName"));
			int customerType = Util.getURLIntParameter(request.getParameter("customerType"));
			
			// The form uses lowercase dealName, a different parameter from the DealName read by
			// the status branch.
			String name = Util.getURLParameter(request.getParameter("dealName"));
			String note = Util.getURLParameter(request.getParameter("background"));
			float dealPrice = Util.getURLFloatParameter(request.getParameter("price"));
			float rate = Util.getURLFloatParameter(request.getParameter("commission"));
			int dealCategoryId = Util.getURLIntParameter(request.getParameter("categoryId"));
			String responsiblePersonId = Util.getURLParameter(request.getParameter("responsibleUserId"));

			DealManager dealmanager = new DealManager();
			try {
				dealmanager.update(id,customerId,customerName,customerType,name,note,dealCategoryId,responsiblePersonId,
						dealPrice,rate,companyId,userId, userName);
				// The redirect target is built from the path id used for the update.
				response.sendRedirect(request.getContextPath() + "/deals/" + id);
			} catch (DBException e) {
				e.printStackTrace();
				// Only DBException is caught on this branch; it forwards to the error page.
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			}
		}
	}
}
