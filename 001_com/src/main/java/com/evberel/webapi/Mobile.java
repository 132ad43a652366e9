/*
 * Routes the mobile web pages under the "/m" path. doGet splits the request URI into segments and
 * then forwards to a JSP view, runs a customer add/update action, or writes a JSON page of the
 * user's customers. Logging in goes through doLogin. It checks the credentials and records the
 * login, then loads or reuses a per-company cache kept in the servlet context attribute
 * "companys". Finally it stores the matching cached User in the session under "user". checkSession
 * tests that same attribute, and every route except the login ones requires it. POST requests
 * follow the same routing as GET.
 */
package com.evberel.webapi;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerCategoryManager;
import com.evberel.db.CustomerManager;
import com.evberel.db.DealCategoryManager;
import com.evberel.db.GroupManager;
import com.evberel.db.NoteDefaultWordManager;
import com.evberel.db.TagManager;
import com.evberel.db.TaskCategoryManager;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddUpdateCustomer;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class Mobile extends HttpServlet {
	private static final long serialVersionUID = 279937483161680021L;

	private static Logger logger = Logger.getLogger(Mobile.class.getName());

	/**
	 * Routing order matters. A path with no segments is answered first, and login/doLogin are
	 * handled before the session check, so a visitor without a session can still reach them. All
	 * other routes are checked only after a logged-in user is confirmed.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String url = request.getRequestURI();
		// 取得url中请求的地址
		String[] param = ParameterUtil.getParameters(url, "/m");
		// With no segment after "/m", a logged-in user gets the mobile index and anyone else gets
		// the login page.
		if (param == null || param.length == 0) {
			if (checkSession(request)) {
				request.getRequestDispatcher("/mobile/index.jsp").forward(
						request, response);
				return;
			} else {
				request.getRequestDispatcher("/mobile/login.jsp").forward(
						request, response);
				return;
			}
		}
		if (param != null && param.length == 1) {
			if ("login".equals(param[0])) {
				request.getRequestDispatcher("/mobile/login.jsp").forward(
						request, response);
				return;
			} else if ("doLogin".equals(param[0])) {
				boolean flag = doLogin(request, response);
				if (flag) {
					// A redirect rather than a forward makes the browser request "/m" again, so
					// the empty-path branch shows the index using the session that was just
					// filled.
					response.sendRedirect(request.getContextPath() + "/m");
					return;
				} else {
					// The "flag" attribute set to "1" is what login.jsp receives when the
					// credentials were refused.
					request.setAttribute("flag", "1");
					request.getRequestDispatcher("/mobile/login.jsp").forward(
							request, response);
					return;
				}
			}
		}
		/* check session */
		if (!checkSession(request)) {
			// From here on a session user is guaranteed, so getLoginUser in showMyCustomer gets a
			// non-null User.
			request.getRequestDispatcher("/mobile/login.jsp").forward(request,
					response);
			return;
		}
		if (param != null && param.length == 1) {
			if ("customer".equals(param[0])) {
				String customerId = Util.getURLParameter(request
						.getParameter("id"));
				// A customer request without an id shows the customer list page; with an id, the
				// id goes to the detail page as a request attribute.
				if (customerId == null || customerId.length() == 0) {
					request.getRequestDispatcher("/mobile/customer.jsp")
							.forward(request, response);
					return;
				}
				request.setAttribute("id", customerId);
				request.getRequestDispatcher("/mobile/customerDetail.jsp")
						.forward(request, response);
				return;
			} else if ("note".equals(param[0])) {
				String noteId = Util.getURLParameter(request.getParameter("id"));
				request.setAttribute("id", noteId);
				request.getRequestDispatcher("/mobile/noteDetail.jsp").forward(
						request, response);
				return;
			} else if ("customers".equals(param[0])) {
				request.getRequestDispatcher("/mobile/customers.jsp").forward(
						request, response);
			}
			if ("tasks".equals(param[0])) {
				request.getRequestDispatcher("/mobile/task.jsp").forward(
						request, response);
				return;
			} else if ("task".equals(param[0])) {
				String id = Util.getURLParameter(request.getParameter("id"));
				if (id == null || id.length() == 0) {
					request.getRequestDispatcher("/mobile/task.jsp").forward(
							request, response);
					return;
				}
				request.setAttribute("id", id);
				request.getRequestDispatcher("/mobile/taskDetail.jsp").forward(
						request, response);
				return;
			}
		}
		// Two-segment paths are read as entity then verb, for example "note/new" or
		// "customer/edit".
		if (param != null && param.length == 2) {
			if ("note".equals(param[0]) && "new".equals(param[1])) {
				String customerId = Util.getURLParameter(request
						.getParameter("customerId"));
				String parentCustomerId = Util.getURLParameter(request
						.getParameter("parentCustomerId"));
				String customerName = Util.getURLParameter(request
						.getParameter("customerName"));
				String customerType = Util.getURLParameter(request
						.getParameter("customerType"));
				// These query values are passed through as attributes so createNote.jsp can
				// prefill the customer the note belongs to.
				request.setAttribute("customerId", customerId);
				request.setAttribute("parentCustomerId", parentCustomerId);
				request.setAttribute("customerName", customerName);
				request.setAttribute("customerType", customerType);

				request.getRequestDispatcher("/mobile/createNote.jsp").forward(
						request, response);
				return;
			}
			if ("note".equals(param[0]) && "edit".equals(param[1])) {
				String noteId = Util.getURLParameter(request.getParameter("id"));
				request.setAttribute("id", noteId);
				request.getRequestDispatcher("/mobile/editNote.jsp").forward(
						request, response);
				return;
			}
			if ("task".equals(param[0]) && "new".equals(param[1])) {
				String referenceId = Util.getURLParameter(request
						.getParameter("referenceId"));
				String referenceType = Util.getURLParameter(request
						.getParameter("referenceType"));
				String referenceTitle = Util.getURLParameter(request
						.getParameter("referenceTitle"));
				request.setAttribute("referenceId", referenceId);
				request.setAttribute("referenceType", referenceType);
				request.setAttribute("referenceTitle", referenceTitle);

				request.getRequestDispatcher("/mobile/createTask.jsp").forward(
						request, response);
				return;
			}
			if ("task".equals(param[0]) && "edit".equals(param[1])) {
				String id = Util.getURLParameter(request.getParameter("id"));
				request.setAttribute("id", id);
				request.getRequestDispatcher("/mobile/editTask.jsp").forward(
						request, response);
				return;
			}
			if ("customer".equals(param[0]) && "list".equals(param[1])) {
				showMyCustomer(request, response);
				return;
			}
			if ("customer".equals(param[0]) && "edit".equals(param[1])) {
				String id = Util.getURLParameter(request.getParameter("id"));
				request.setAttribute("id", id);
				request.getRequestDispatcher("/mobile/editCustomer.jsp")
						.forward(request, response);
				return;
			}
			if ("customer".equals(param[0]) && "update".equals(param[1])) {
				// Updating and creating both use AddUpdateCustomer, which writes the response
				// itself. A NotFoundException is only printed, so nothing else is sent to the
				// client.
				AbstractAction action = new AddUpdateCustomer();
				try {
					action.parse(request, response);
				} catch (NotFoundException e) {
					e.printStackTrace();
				}
				return;
			}
			if ("customer".equals(param[0]) && "new".equals(param[1])) {
				String customerType = Util.getURLParameter(request
						.getParameter("customerType"));
				String parentCustomerId = Util.getURLParameter(request
						.getParameter("parentCustomerId"));
				request.setAttribute("customerType", customerType);
				request.setAttribute("parentCustomerId", parentCustomerId);
				request.getRequestDispatcher("/mobile/newCustomer.jsp")
						.forward(request, response);
			}
			if ("customer".equals(param[0]) && "create".equals(param[1])) {
				AbstractAction action = new AddUpdateCustomer();
				try {
					action.parse(request, response);
				} catch (NotFoundException e) {
					e.printStackTrace();
				}
				return;
			}
		}

	}

	/**
	 * getSession(true) creates an empty session if none exists, in which case the result is null.
	 */
	private User getLoginUser(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		return (User) session.getAttribute("user");
	}

	/**
	 * Answers the "customer/list" route with JSON paging data for the logged-in user's customers,
	 * matched against the optional SearchKey.
	 */
	private void showMyCustomer(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		User user = this.getLoginUser(request);

		String key = Util.getURLParameter(request.getParameter("SearchKey"));
		int offset = Util.getURLIntParameter(request.getParameter("Offset"));
		int totalPages = Util.getURLIntParameter(request
				.getParameter("TotalPages"));

		// 设置页面的编码
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		CustomerManager manager = new CustomerManager();
		try {
			int totalNums = 0;
			// The total is counted only when the client passes a TotalPages value below 1. Pages
			// round up: with a page size of 20, 45 rows give 45/20 = 2 plus a remainder of 5, so 3
			// pages. When the client already supplies TotalPages, totalNums is reported as 0.
			if (totalPages < 1) {
				totalNums = manager.getMyCustomerTotalNum(key, user.userId);
				totalPages = totalNums / Const.PAGE_SIZE;
				if (totalNums % Const.PAGE_SIZE > 0)
					totalPages++;
			}

			// Offset is passed to the manager unchanged, and each call returns at most PAGE_SIZE
			// rows.
			List<Map<String, Object>> result = manager.getMyCustomer(key,
					user.userId, offset, Const.PAGE_SIZE);

			jsonObject.put("error", "0");
			jsonObject.put("notes", result);
			jsonObject.put("totalNums", totalNums);
			jsonObject.put("totalPages", totalPages);
		} catch (DBException de) {
			// On a database error only "error":"1" is sent, with no list or counts.
			jsonObject.put("error", "1");
			de.printStackTrace();
		} catch (SQLException se) {
			jsonObject.put("error", "1");
			se.printStackTrace();
		}
		// The JSON is written on both success and failure, so the client always gets a body to
		// parse.
		out.println(jsonObject);

		out.flush();
		out.close();
	}

	/**
	 * Returns true only after the session holds the cached User. Every failure path returns false
	 * and leaves the session without a user.
	 */
	private boolean doLogin(HttpServletRequest request,
			HttpServletResponse response) {
		String userId = Util
				.getURLParameter(request.getParameter("userId"));
		String password = Util.getURLParameter(request
				.getParameter("password"));
		// Blank user ids or passwords are refused before any database call.
		if (userId == null || userId.trim().length() == 0)
			return false;
		if (password == null || password.trim().length() == 0)
			return false;

		UserManager manager = new UserManager();
		Integer companyId = null;
		try {
			// Any exception from login leaves companyId null, and the check below then refuses the
			// login, as it does for a negative companyId.
			Map<String, Object> map = manager.login(userId, password);
			companyId = (Integer) map.get("companyId");
		} catch (Exception e) {
			logger.warn("login failed", e);
		}
		if (companyId == null || companyId < 0)
			return false;

		// The client address comes from the x-forwarded-for header, which is null when no proxy
		// sets it. A failure to record the login or set the cookie is only logged, and login
		// continues.
		String ip = request.getHeader("x-forwarded-for");
		try {
			manager.updateLogin(userId, ip);
			Cookie cookie = new Cookie("userId", userId);
			cookie.setMaxAge(Const.SECONDS_PER_YEAR);
			response.addCookie(cookie);
		} catch (Exception e) {
			logger.warn("update Session key failed", e);
		}

		// 公司缓存的查找、建立和加载一次只由一个请求进行
		synchronized (getServletContext()) {
			// The map is shared by every request in the web application. Creating, looking up and
			// filling an entry all happen under the context lock, so two logins for one company do
			// not load it twice.
			Map<Integer, CompanyInfo> companys = (Map<Integer, CompanyInfo>) getServletContext()
					.getAttribute("companys");
			if (companys == null) {
				companys = new ConcurrentHashMap<Integer, CompanyInfo>();
				getServletContext().setAttribute("companys", companys);
			}

			CompanyInfo company = companys.get(companyId);
			// The empty CompanyInfo is stored before it is loaded. If loading users throws
			// DBException, users stays null and the next login for that company retries the load.
			if (company == null) {
				company = new CompanyInfo();
				company.id = companyId;
				companys.put(companyId, company);
			}
			try {
				// A null users list marks the company as not loaded yet. Categories, groups,
				// default words and tags are loaded only together with the users. If one of those
				// throws SQLException, users is already set, so those lists are not reloaded by
				// later logins.
				if (company.users == null) {
					company.users = manager.getCompanyUsers(companyId, -1);

					TaskCategoryManager taskCategoryManager = new TaskCategoryManager();
					DealCategoryManager dealCategoryManager = new DealCategoryManager();
					CustomerCategoryManager customerCategoryManager = new CustomerCategoryManager();
					GroupManager groupManager = new GroupManager();
					try {
						company.taskCategorys = taskCategoryManager
								.list(companyId);
						company.dealCategorys = dealCategoryManager
								.list(companyId);
						company.customerCategorys = customerCategoryManager.list(
								companyId, Const.CUSTOMER_CATEGORY_COMPANY);
						company.groups = groupManager.list(companyId);
						company.noteDefaultWords = new NoteDefaultWordManager().list(companyId);
						company.tags = new TagManager().list(companyId);

					} catch (SQLException e) {
						logger.warn("get company task/deal/group category failed",
								e);
					}
				}
			} catch (DBException e) {
				logger.warn("get company users failed", e);
				return false;
			}

			User currentUser = null;
			// The user is found by id in the cached company list, so a user missing from that list
			// is refused even though the password check passed.
			for (User user : company.users) {
				if (userId.equals(user.userId)) {
					currentUser = user;
					break;
				}
			}
			if (currentUser == null) {
				return false;
			}

			HttpSession session = request.getSession(true);
			// 登录后换新的会话ID
			request.changeSessionId();
			// changeSessionId keeps the same session object and only changes its id, so setting
			// the attribute afterwards still affects this session.
			session.setAttribute("user", currentUser);
			return true;
		}
	}

	/**
	 * POST uses exactly the same routing as GET, including doLogin.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * getSession(false) avoids creating a session just to check it. A user counts as logged in
	 * only when the "user" attribute exists and is a User; all three failures log the same
	 * message.
	 */
	private boolean checkSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		// 判断session是否为空
		if (session == null) {
			logger.warn("session is null");
			return false;
		}
		Object obj = session.getAttribute("user");
		if (obj == null) {
			logger.warn("session is null");
			return false;
		} else if (obj instanceof User == false) {
			logger.warn("session is null");
			return false;
		}

		return true;
	}

}
