/*
 * Handles sign-in by GET or POST and answers with a JSON object. doLogin checks the userId and
 * password parameters, then asks UserManager.login for the company id, company name and
 * hideWelcome flag. On success it builds a session key from the userId, the current time and a
 * SecureRandom long passed through MD5. It stores that key with the forwarded IP address and sets
 * it as a cookie. Per-company data is cached as CompanyInfo objects in the servlet-context
 * attribute "companys", and the first login for a company fills that data. The matching User from
 * that cache is then put in the HTTP session.
 */
package com.evberel.webapi;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerCategoryManager;
import com.evberel.db.DealCategoryManager;
import com.evberel.db.GroupManager;
import com.evberel.db.NoteDefaultWordManager;
import com.evberel.db.TagManager;
import com.evberel.db.TaskCategoryManager;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.util.MD5;
import com.evberel.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.SQLException;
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

public class Login extends HttpServlet{

	private static final long serialVersionUID = 6183365052866458749L;
	
	/**
	 * Logs the failures that doLogin catches and does not rethrow.
	 */
	private static Logger logger = Logger.getLogger(Login.class.getName()); 
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The charset is set before getWriter is called, so the writer encodes the JSON as UTF-8.
		response.setContentType("text/html;charset=utf-8");
		
		// Failures are reported inside the JSON body rather than as HTTP status codes.
		JSONObject jsonObject = doLogin(request, response);
		
		PrintWriter out = response.getWriter();
		out.println(jsonObject);
		out.flush();
		out.close();
	}
	
	/**
	 * The returned object's "error" field is "0" on success and "1" on failure.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject doLogin(HttpServletRequest request, HttpServletResponse response){
		JSONObject jsonObject = new JSONObject();
		String userId = Util.getURLParameter(request.getParameter("userId"));
		// A parameter made only of spaces, such as "   ", trims to length zero and is rejected
		// like a missing one.
		if(userId==null||userId.trim().length()==0){
			jsonObject.put("error", "1");
			return jsonObject;
		}
		String password = Util.getURLParameter(request.getParameter("password"));
		if(password==null||password.trim().length()==0){
			jsonObject.put("error", "1");
			return jsonObject;
		}
		UserManager manager = new UserManager();
		String companyName = null;
		Integer companyId = null;
		try{
			// Any exception here, including a null map or a value of the wrong type, is only
			// logged and leaves companyId null, which the check below turns into error "1".
			Map<String, Object> map = manager.login(userId, password);
			companyId = (Integer)map.get("companyId");
			companyName = (String)map.get("companyName");
			jsonObject.put("hideWelcome", map.get("hideWelcome"));
		}catch(Exception e){
			logger.warn("login failed", e);
		}
		// Only a null or negative companyId counts as failure, so 0 is accepted.
		if(companyId==null||companyId<0){
			jsonObject.put("error", "1");
			return jsonObject;
		}
		StringBuffer sessionKey = new StringBuffer(userId);
		sessionKey.append(System.currentTimeMillis());
		sessionKey.append(new SecureRandom().nextLong());
		String key = MD5.getMD5(sessionKey.toString());
		// If the header is absent, ip is null and is passed on as null.
		String ip = request.getHeader("x-forwarded-for");
		try{
			// A failure while saving the key or setting cookies is only logged, so the login can
			// still end with error "0" and no cookie.
			manager.updateSessionKey(userId, ip, key);
			Cookie cookie = new Cookie("sessionKey", key);
			cookie.setMaxAge(Const.SECONDS_PER_YEAR);
			response.addCookie(cookie);
			String rememberMe = Util.getURLParameter(request.getParameter("rememberMe"));
			// The userId cookie is set only when rememberMe is exactly "1"; both cookies last
			// Const.SECONDS_PER_YEAR seconds.
			if("1".equals(rememberMe)){
				cookie = new Cookie("userId", userId);
				cookie.setMaxAge(Const.SECONDS_PER_YEAR);
				response.addCookie(cookie);
			}
		}catch(Exception e){
			logger.warn("update Session key failed", e);
		}
		// 公司缓存的查找、建立和加载一次只由一个请求进行
		synchronized (getServletContext()) {
			@SuppressWarnings("unchecked")
			Map<Integer, CompanyInfo> companys = (Map<Integer, CompanyInfo>)getServletContext().getAttribute("companys");
			// The map is created once and kept in the context, so later logins from every company
			// share it.
			if(companys==null){
				companys = new ConcurrentHashMap<Integer, CompanyInfo>();
				getServletContext().setAttribute("companys", companys);
			}
			CompanyInfo company = companys.get(companyId);
			// The entry is cached before its data loads, and users stays null if the DBException
			// path is taken, so a later login retries the load.
			if(company==null){
				company = new CompanyInfo();
				company.id = companyId;
				companys.put(companyId, company);
			}
			try{
				// users == null is the only "not yet loaded" test. If the SQLException branch
				// leaves some category lists unset after users was filled, later logins do not
				// load them again.
				if(company.users==null){
					company.users = manager.getCompanyUsers(companyId, -1);
					TaskCategoryManager taskCategoryManager = new TaskCategoryManager();
					DealCategoryManager dealCategoryManager = new DealCategoryManager();
					CustomerCategoryManager customerCategoryManager = new CustomerCategoryManager();
					NoteDefaultWordManager noteDefaultWordManager = new NoteDefaultWordManager();
					TagManager tagManager = new TagManager();
					GroupManager groupManager = new GroupManager();
					try {
						company.taskCategorys = taskCategoryManager.list(companyId);
						company.dealCategorys = dealCategoryManager.list(companyId);
						company.customerCategorys = customerCategoryManager.list(companyId, Const.CUSTOMER_CATEGORY_COMPANY);
						company.groups = groupManager.list(companyId);
						company.noteDefaultWords = noteDefaultWordManager.list(companyId);
						company.tags = tagManager.list(companyId);
					} catch (SQLException e) {
						logger.warn("get company task/deal/group category failed", e);
					}
				}
			}catch(DBException e){
				logger.warn("get company users failed", e);
				jsonObject.put("error", "1");
				return jsonObject;
			}
			User currentUser = null;
			// This is a linear search of the cached user list, which this method fills once per
			// company. A userId missing from that list gets error "1".
			for(User user : company.users){
				if(userId.equals(user.userId)){
					currentUser = user;
					break;
				}
			}
			if(currentUser==null){
				jsonObject.put("error", "1");
				return jsonObject;
			}
			HttpSession session = request.getSession(true);
			// 登录后换新的会话ID
			request.changeSessionId();
			// The session holds the same User instance that sits in the shared company cache.
			session.setAttribute("user", currentUser);
			session.setAttribute("companyName", companyName);
			jsonObject.put("error", "0");
			return jsonObject;
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST reuses doGet, and getParameter reads both query-string and form-body parameters, so
		// either form of request works.
		doGet(request, response);
	}
}
