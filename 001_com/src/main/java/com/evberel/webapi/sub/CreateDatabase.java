/*
 * Handles the install request by reading the database and first-account parameters and connecting
 * to the MySQL server without a schema. It then creates the named database and runs the setup SQL
 * script one statement at a time. Next it saves the JDBC settings to a properties file, rereads
 * them and reconnects, and only after that creates the company, its creator user and the default
 * lists through the db managers. The result goes back as JSON: error is 0 on success, or 1 with
 * errorMsg set to the exception message.
 */
package com.evberel.webapi.sub;

import com.evberel.config.Const;
import com.evberel.config.MyDBSetting;
import com.evberel.db.CompanyManager;
import com.evberel.db.ConnectionManager;
import com.evberel.db.CustomerCategoryManager;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.NoteDefaultWordManager;
import com.evberel.db.TaskCategoryManager;
import com.evberel.db.UserManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.MD5;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * 安装：创建数据库和表，保存数据库设置，创建公司和管理员
 * 输出参数：error为0代表成功，1代表失败，errorMsg为失败原因
 */
public class CreateDatabase extends AbstractAction {
	private static Logger logger = Logger.getLogger(CreateDatabase.class.getName());
	/**
	 * Appended both to the server URL used for setup and to the URL that gets stored, so every
	 * connection asks for utf-8 and maps zero dates to null.
	 */
	private static final String URL_OPTIONS = "?useUnicode=true&characterEncoding=utf-8&zeroDateTimeBehavior=convertToNull";

	/**
	 * Used only to find the setup script's real path on disk.
	 */
	private ServletContext context = null;

	public CreateDatabase(ServletContext context) {
		super();
		this.context = context;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		String dbIp = Util.getURLParameter(request.getParameter("dbIp"));
		String dbPort = Util.getURLParameter(request.getParameter("dbPort"));
		String dbName = Util.getURLParameter(request.getParameter("dbName"));
		String dbUser = Util.getURLParameter(request.getParameter("dbUser"));
		String dbPassword = Util.getURLParameter(request.getParameter("dbPassword"));
		String companyName = Util.getURLParameter(request.getParameter("companyName"));
		String userId = Util.getURLParameter(request.getParameter("userId"));
		String userName = Util.getURLParameter(request.getParameter("userName"));
		String userPassword = Util.getURLParameter(request.getParameter("userPassword"));
		String email = Util.getURLParameter(request.getParameter("email"));

		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		String serverUrl = "jdbc:mysql://" + dbIp + ":" + dbPort + "/";
		try {
			Class.forName("com.mysql.jdbc.Driver");
			Connection conn = DriverManager.getConnection(serverUrl + URL_OPTIONS, dbUser, dbPassword);
			try {
				// Each backtick in the name is doubled, so the whole name stays one quoted
				// identifier. IF NOT EXISTS lets a second run reuse a database that is already
				// there.
				conn.createStatement().execute("CREATE DATABASE IF NOT EXISTS `" + dbName.replace("`", "``")
						+ "` DEFAULT CHARACTER SET utf8mb4");
				// Makes the new database current, so unqualified table names in the script are
				// created inside it.
				conn.setCatalog(dbName);
				Statement stmt = conn.createStatement();
				String sql = new String(Files.readAllBytes(new File(context.getRealPath(Const.SQL_SETUP_FILE)).toPath()), "UTF-8");
				// The split cuts at a semicolon that is followed by optional whitespace and then a
				// line end (LF or CRLF) or the end of the text. "CREATE TABLE a (x INT);\nINSERT
				// ..." becomes two statements, while a semicolon in the middle of a line stays
				// inside its statement.
				for (String statement : sql.split(";\\s*(\\r?\\n|$)")) {
					// Blank pieces, such as the text after the last semicolon, are skipped rather
					// than sent to the server.
					if (statement.trim().length() > 0) {
						stmt.execute(statement);
					}
				}
			} finally {
				// Closing in finally releases the server connection even when a script statement
				// fails; the exception still reaches the outer catch.
				conn.close();
			}
			saveDBSetting(serverUrl + dbName + URL_OPTIONS, dbUser, dbPassword);
			// Settings are reread and connections reopened before the company and the user are
			// created below.
			MyDBSetting.init();
			ConnectionManager.reConnect();

			// The new company's id ties the creator and each default list to this company.
			int companyId = new CompanyManager().add(companyName);
			// Only the MD5 hash of the password is passed on, never the plain text.
			new UserManager().addCreator(userId, userName, email, "", MD5.getMD5(userPassword), companyId);
			new TaskCategoryManager().init(companyId, userId);
			new CustomerFieldManager().init(companyId, userId);
			new CustomerCategoryManager().init(companyId, userId);
			new NoteDefaultWordManager().init(companyId, userId);
			jsonObject.put("error", "0");
		} catch (Exception e) {
			logger.warn("create database failed", e);
			jsonObject.put("error", "1");
			jsonObject.put("errorMsg", e.getMessage());
		}
		out.println(jsonObject);
		out.flush();
		out.close();
	}

	/**
	 * Starts from an empty configuration, so the saved file holds only jdbcUrl, user and pwd. new
	 * File(url.toURI()) needs the resource to be a plain file on disk, not an entry inside a jar.
	 */
	private void saveDBSetting(String jdbcUrl, String user, String pwd) throws Exception {
		URL url = getClass().getResource(Const.MY_DB_SETTING);
		PropertiesConfiguration config = new PropertiesConfiguration();
		config.setProperty("jdbcUrl", jdbcUrl);
		config.setProperty("user", user);
		config.setProperty("pwd", pwd);
		config.save(new File(url.toURI()));
	}
}
