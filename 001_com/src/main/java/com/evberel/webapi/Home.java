/*
 * Builds the signed-in user's home dashboard from counts read through three manager classes. A
 * request with no login is sent to /signin. Otherwise the servlet counts the user's unfinished
 * tasks for four time windows, pending deals, and customers contacted or created yesterday and
 * this week. It puts each count on the request as an attribute and forwards to /home.jsp. All the
 * create, read, update and delete action hooks return null, and the tag key is "/home".
 */
package com.evberel.webapi;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerManager;
import com.evberel.db.DealManager;
import com.evberel.db.TaskManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Home extends AbstractHttpServlet{
	private static final long serialVersionUID = -6800320680383127418L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The return after the redirect stops an anonymous request from reaching the lookups
		// below, which all key on the logged-in user's userId.
		if(!checkLogin(request)){
			response.sendRedirect(request.getContextPath()+"/signin");
			return;
		}
		User user = super.getLoginUser(request);
		TaskManager taskManager = new TaskManager();
		// The four task counts come from the same query method and differ only in the condition
		// constant, so each line costs its own call.
		int todayTaskNum = taskManager.getNotFinishTaskNum(user.userId, Const.CONDITION_TYPE_TODAY);
		int tomorrowTaskNum = taskManager.getNotFinishTaskNum(user.userId, Const.CONDITION_TYPE_TOMORROW);
		int thisweeTaskNum = taskManager.getNotFinishTaskNum(user.userId, Const.CONDITION_TYPE_THISWEEK);
		int nextweekTaskNum = taskManager.getNotFinishTaskNum(user.userId, Const.CONDITION_TYPE_NEXTWEEK);
		// These attribute names are how the counts reach the forwarded page, so renaming one here
		// must be matched wherever that page reads it.
		request.setAttribute("todayTaskNum", todayTaskNum);
		request.setAttribute("tomorrowTaskNum", tomorrowTaskNum);
		request.setAttribute("thisweeTaskNum", thisweeTaskNum);
		request.setAttribute("nextweekTaskNum", nextweekTaskNum);
		DealManager dealManager = new DealManager();
		int pendingDealNum = dealManager.getPendingDealNun(user.userId);
		request.setAttribute("pendingDealNum", pendingDealNum);
		CustomerManager customerManager = new CustomerManager();
		// Contact and create counts share the same two windows, yesterday and this week, through
		// separate manager calls.
		int yesterdayContactNum = customerManager.getContactCustomerNum(user.userId, Const.CONDITION_TYPE_YESTERDAY);
		int thisweekContactNum = customerManager.getContactCustomerNum(user.userId, Const.CONDITION_TYPE_THISWEEK);
		int yesterdayCreateNum = customerManager.getCreateCustomerNum(user.userId, Const.CONDITION_TYPE_YESTERDAY);
		int thisweekCreateNum = customerManager.getCreateCustomerNum(user.userId, Const.CONDITION_TYPE_THISWEEK);
		request.setAttribute("yesterdayContactNum", yesterdayContactNum);
		request.setAttribute("thisweekContactNum", thisweekContactNum);
		request.setAttribute("yesterdayCreateNum", yesterdayCreateNum);
		request.setAttribute("thisweekCreateNum", thisweekCreateNum);
		// The forward comes last so that every attribute above is set before the page renders.
		request.getRequestDispatcher("/home.jsp").forward(request, response);
	}

	@Override
	protected AbstractAction getAddAction() {
		// This servlet serves a single page through doGet, so none of the action hooks supplies an
		// action object.
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getListAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return null;
	}

	@Override
	protected String getTagkey() {
		// "/home" is the key this servlet reports to its base class.
		return "/home";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}
}
