/*
 * Handles a signed cross-site login and answers in JSONP. The request must carry an m value equal
 * to the MD5 of the userId plus a fixed suffix; a userId unknown to the database then gets a new
 * company and creator account, otherwise the password is checked. On success a random session key
 * is stored in the database and in a one-year cookie, the company's users and category lists are
 * loaded into the shared "companys" cache if not yet there, and the cached User is bound to a new
 * session id. Replies carry error "0" or "1", with an errorMsg for most failures.
 */
package com.evberel.webapi;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CompanyManager;
import com.evberel.db.CustomerCategoryManager;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.DealCategoryManager;
import com.evberel.db.GroupManager;
import com.evberel.db.NoteDefaultWordManager;
import com.evberel.db.TagManager;
import com.evberel.db.TaskCategoryManager;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.PwdIsNullException;
import com.evberel.exception.PwdNotMatchException;
import com.evberel.exception.UserIdIsNullException;
import com.evberel.exception.UserIdNotExist;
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

public class BlogouLogin extends HttpServlet {

	private static final long serialVersionUID = -1890193106569297566L;
	private static Logger logger = Logger.getLogger(BlogouLogin.class.getName());
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html;charset=utf-8");
		
		String jsoncallback = Util.getURLParameter(request.getParameter("jsoncallback"));
		// keep only characters valid in a JavaScript callback name
		if(jsoncallback != null){
			// Example: "cb(1);x" becomes "cb1x", since brackets and semicolons are dropped.
			jsoncallback = jsoncallback.replaceAll("[^\\w$.]", "");
		}
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = doLogin(request, response);
		// The JSON is wrapped as callback(json) so a script tag on another page can receive it.
		out.print(jsoncallback+"(");
		out.print(jsonObject);
		out.print(")");
		out.flush();
		out.close();
	}

	private JSONObject doLogin(HttpServletRequest request, HttpServletResponse response){
		JSONObject jsonObject = new JSONObject();
		String companyName = Util.getURLParameter(request.getParameter("companyName"));
		String userId = Util.getURLParameter(request.getParameter("userId"));
		String userName = Util.getURLParameter(request.getParameter("userName"));
		String email = Util.getURLParameter(request.getParameter("email"));
		String password = Util.getURLParameter(request.getParameter("password"));
		String msg = Util.getURLParameter(request.getParameter("msg"));
		String md5 = Util.getURLParameter(request.getParameter("m"));
		// Signature check: m must be present and equal MD5(userId plus the fixed suffix) before
		// anything else, including the password, is examined.
		if (md5 == null || md5.trim().length() == 0||(userId==null || userId.trim().length()==0)) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "登录信息不正确，请确认后重新登录");
			return jsonObject;
		}
		String newMD5 = userId+"<LOGIN_SIGN_SALT>";
		if(!md5.equals(MD5.getMD5(newMD5))){
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "登录信息不正确，请确认后重新登录");
			return jsonObject;
		}
		
		// A non-empty msg from the caller is echoed back as the error and ends the login.
		if (msg != null && msg.trim().length() != 0) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", msg);
			return jsonObject;
		}
		if (userId == null || userId.trim().length() == 0) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "请输入注册的用户名");
			return jsonObject;
		}
		if (password == null || password.trim().length() == 0) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "请输入登录的密码");
			return jsonObject;
		}
		UserManager manager = new UserManager();
		int companyId = 0;
		try {
			// login reports failure through the exceptions below; only success yields a map
			// holding companyId.
			companyId = (Integer)manager.login(userId, password).get("companyId");
		}catch (UserIdNotExist e){
			logger.warn("userId not exist"+userId+"CompanyName: "+companyName );
			companyId = this.createCompanyAndUser(companyName, userId, password, email, userName);
			if(companyId <= 0 ){
				jsonObject.put("error", "1");
				jsonObject.put("errorMsg", "登录过程中出现异常，请稍候再试");
				return jsonObject;
			}
		} catch (PwdNotMatchException | UserIdIsNullException | PwdIsNullException e) {
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "登录信息不正确，请确认后重新登录");
			return jsonObject;
		} catch (SQLException e) {
			logger.warn("get user companyId failed",e);
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "登录过程中出现异常，请稍候再试");
			return jsonObject;
		} catch (DBException e) {
			logger.warn("get user companyId failed (conn is null)");
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "登录过程中出现异常，请稍候再试");
			return jsonObject;
		}
		if(companyId <=0){
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", "登录过程中出现异常，请稍候再试");
			return jsonObject;
		}
		// The key hashes userId, the time in milliseconds and a SecureRandom long, so two logins
		// of one user in the same millisecond still differ.
		StringBuffer sessionKey = new StringBuffer(userId);
		sessionKey.append(System.currentTimeMillis());
		sessionKey.append(new SecureRandom().nextLong());
		String key = MD5.getMD5(sessionKey.toString());
		// The client address is taken from the x-forwarded-for header as sent, and is null when
		// that header is absent.
		String ip = request.getHeader("x-forwarded-for");
		try {
			// If storing the key fails, no cookie is set, but the session login below still
			// proceeds.
			manager.updateSessionKey(userId, ip, key);
			Cookie cookie = new Cookie("sessionKey",key);
			cookie.setMaxAge(Const.SECONDS_PER_YEAR);
			response.addCookie(cookie);
			String rememberMe = Util.getURLParameter(request.getParameter("rememberMe"));
			// Only rememberMe=1 adds the long-lived userId cookie.
			if( "1".equals(rememberMe)){
				cookie = new Cookie("userId",userId);
				cookie.setMaxAge(Const.SECONDS_PER_YEAR);
				response.addCookie(cookie);
			}
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// 公司缓存的查找、建立和加载一次只由一个请求进行
		synchronized (getServletContext()) {
			Map<Integer,CompanyInfo> companys = (Map)this.getServletContext().getAttribute("companys");
			if(companys == null){
				companys = new ConcurrentHashMap<Integer,CompanyInfo>();
				this.getServletContext().setAttribute("companys", companys);
			}
			CompanyInfo company = companys.get(companyId);
			if(company == null){
				company = new CompanyInfo();
				company.id = companyId;
				companys.put(companyId, company);
			}
			try {
				// Users and lists load once per company, only while users is null. An SQLException
				// in one list leaves the lists after it unloaded, and later logins skip this block
				// because users is set.
				if(company.users == null){
					company.users = manager.getCompanyUsers(companyId, -1);
					TaskCategoryManager taskCategoryManager = new TaskCategoryManager();
					DealCategoryManager dealCategoryManager = new DealCategoryManager();
					CustomerCategoryManager customerCategoryManager = new CustomerCategoryManager();
					GroupManager groupManager = new GroupManager();
					try {
						company.taskCategorys = taskCategoryManager.list(companyId);
						company.dealCategorys = dealCategoryManager.list(companyId);
						company.customerCategorys = customerCategoryManager.list(companyId,Const.CUSTOMER_CATEGORY_COMPANY);
						company.groups = groupManager.list(companyId);
						company.noteDefaultWords = new NoteDefaultWordManager().list(companyId);
						company.tags = new TagManager().list(companyId);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			} catch (DBException e) {
				// A DBException leaves the session untouched and replies error "1" without a
				// message.
				jsonObject.put("error", "1");
				return jsonObject;
			} 
			User currentUser = null;
			// The User found here is the same object the cache holds, and it becomes the session's
			// user.
			for(User user:company.users){
				if(userId.equals(user.userId)){
					currentUser = user;
					break;
				}
			}
			if(currentUser == null){
				jsonObject.put("error", "1");
				return jsonObject;
			}
			HttpSession session = request.getSession(true);
			// 登录后换新的会话ID
			request.changeSessionId();
			session.setAttribute("user", currentUser);
			// Marks sessions opened through this login.
			session.setAttribute("blogou", "1");
			jsonObject.put("error", "0");
			return jsonObject;
		}
	}
	
	/**
	 * Returns the new company id, or 0 when the company or the creator cannot be added. Default
	 * task categories, customer fields and customer categories are then set up, and failures there
	 * are only logged, so the id is still returned.
	 */
	protected int createCompanyAndUser(String companyName, String userId, String pwd, String email, String userName){
		CompanyManager companyManager = new CompanyManager();
		int companyId = 0;
		try {
			companyId = companyManager.add(companyName);
		} catch (Exception e) {
			logger.warn("add company info failed",e);
			return 0;
		}
		if(companyId<=0){
			return 0;
		}
		UserManager userManager = new UserManager();
		try {
			// addCreator receives the MD5 hash of the password rather than the plain text.
			userManager.addCreator(userId, userName, email, "", MD5.getMD5(pwd), companyId);
		} catch (Exception e) {
			logger.warn("add user info failed",e);
			return 0;
		}
		TaskCategoryManager taskCategoryManager = new TaskCategoryManager();
		try {
			taskCategoryManager.init(companyId, userId);
		} catch (Exception e) {
			logger.warn("init task category failed",e);
		}
		CustomerFieldManager customerFieldManager = new CustomerFieldManager();
		try {
			customerFieldManager.init(companyId, userId);
		} catch (Exception e) {
			logger.warn("init customer field failed",e);
		}
		CustomerCategoryManager customerCategoryManager = new CustomerCategoryManager();
		try {
			customerCategoryManager.init(companyId, userId);
		} catch (Exception e) {
			logger.warn("init customer category failed",e);
		}
		return companyId;
	}
	
	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException{
		this.doGet(request, response);
	}
}
