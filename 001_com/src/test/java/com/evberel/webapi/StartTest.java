/*
 * Covers first install, sign-in, registration and the home page, driving the web app through
 * Browser and reading the database directly where a page cannot show the result. Tests run in name
 * order, so a_ and b_ run before the others. a_ needs the setup wizard still open. b_ checks the
 * admin that setup created, then finishes setup, which locks the wizard. Several tests register a
 * fresh company with a nanoTime-based user id, so runs against the same database do not collide.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;

import java.sql.Connection;
import java.sql.ResultSet;

import net.sf.json.JSONObject;

import org.jsoup.nodes.Document;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Setup wizard, sign-in, register and home. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	/**
	 * Must run while setup is still open, which the a_ prefix guarantees under NAME_ASCENDING
	 * ordering.
	 */
	@Test
	public void a_wrongDatabasePasswordIsRefusedAndCreatesNothing() throws Exception {
		WebApp app = WebApp.get();
		// Appending "x" gives a database name that differs from the app's own, so finding it later
		// can only mean the refused request created it.
		String name = app.dbName + "x";
		JSONObject answer = new Browser(app).json("/setup/database", "dbIp", "localhost", "dbPort", "3306",
				"dbName", name, "dbUser", WebApp.DB_USER, "dbPassword", "wrong", "companyName", "c",
				"userId", "u", "userName", "u", "userPassword", "p", "email", "e");
		assertEquals("1", answer.getString("error"));
		// app.db() connects with the correct credentials, and getCatalogs lists every database on
		// the server, so the wrong-password attempt must have created none with that name.
		try (Connection c = app.db(); ResultSet rs = c.getMetaData().getCatalogs()) {
			while (rs.next()) {
				assertFalse(name.equals(rs.getString(1)));
			}
		}
	}

	@Test
	public void b_setupCreatedTheAdminAndThenLocks() throws Exception {
		WebApp app = WebApp.get();
		// The subquery also checks that setup seeded the task categories, not just the admin row.
		try (Connection c = app.db(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT IsAdmin, (SELECT COUNT(*) FROM T_Task_Category_Info) FROM T_User_Info WHERE UserId = 'admin'")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertTrue(rs.getInt(2) > 0);
		}
		Browser browser = new Browser(app);
		assertTrue(browser.get("/setup/step1").body().contains("dbPassword"));
		assertTrue(browser.page("/setup/step2", "dbName", "crm", "companyName", "安装公司", "userName", "张三",
				"email", "z@example.com").text().contains("安装公司"));
		// calls() answers "path?query" lines for that host; the form's @ must reach the install
		// log URL-encoded as %40.
		assertTrue(app.stubs.calls("installlog.example").get(0).contains("email=z%40example.com"));
		// Finishing locks setup, so both the wizard entry and step1 then show the
		// already-installed text instead of the form.
		browser.get("/setup/finish");
		assertTrue(browser.get("/setup").body().contains("已经安装"));
		assertTrue(browser.get("/setup/step1").body().contains("已经安装"));
	}

	@Test
	public void signInReachesHomeWithCounts() throws Exception {
		Document home = Browser.admin().page("/home");
		assertTrue(home.text().contains("今天的任务：0"));
		assertTrue(home.text().contains("管理员"));
	}

	@Test
	public void wrongPasswordOrEmptyUserIdGiveError() throws Exception {
		Browser browser = new Browser(WebApp.get());
		assertEquals("1", browser.json("/login", "userId", "admin", "password", "bad").getString("error"));
		assertEquals("1", browser.json("/login", "userId", "", "password", "x").getString("error"));
		// Neither attempt signed the browser in, so /home must end on the sign-in page; url() is
		// the final address after the redirect.
		assertTrue(browser.get("/home").url().getPath().equals("/signin"));
	}

	@Test
	public void registerCreatesACompanyWhoseUserCanSignIn() throws Exception {
		WebApp app = WebApp.get();
		String userId = "reg" + System.nanoTime();
		JSONObject answer = new Browser(app).json("/register", "companyName", "注册公司", "userId", userId,
				"userName", "新用户", "password", "pw1", "comfirmPassword", "pw1", "email", "n@example.com");
		assertEquals("0", answer.getString("error"));
		assertTrue(Browser.signedIn(app, userId, "pw1").page("/home").text().contains("新用户"));
		// Mismatched passwords a and b, with no user name or email, must be refused.
		assertEquals("1", new Browser(app).json("/register", "companyName", "x", "userId", "y",
				"password", "a", "comfirmPassword", "b").getString("error"));
	}

	@Test
	public void hideWelcomeGoesToActivityAndIsRemembered() throws Exception {
		WebApp app = WebApp.get();
		String userId = "wel" + System.nanoTime();
		new Browser(app).json("/register", "companyName", "欢迎公司", "userId", userId, "userName", "w",
				"password", "pw", "comfirmPassword", "pw", "email", "w@example.com");
		Browser browser = Browser.signedIn(app, userId, "pw");
		assertTrue(browser.get("/welcome").body().contains("/welcome/hide"));
		assertTrue(browser.get("/welcome/hide").body().contains("activity/list"));
		// A fresh login reports hideWelcome as 1, so the choice is stored with the user and not
		// only in the session.
		assertEquals(1, browser.json("/login", "userId", userId, "password", "pw").getInt("hideWelcome"));
	}

	@Test
	public void sessionKeyCookieAloneSignsInANewBrowser() throws Exception {
		WebApp app = WebApp.get();
		Browser first = Browser.admin();
		String key = first.cookies.get("sessionKey");
		Browser second = new Browser(app);
		// Only the sessionKey cookie is copied; no JSESSIONID is carried over, so the key alone
		// must sign the new browser in.
		second.cookies.put("sessionKey", key);
		assertEquals("/home", second.get("/home").url().getPath());
		assertTrue(second.page("/home").text().contains("今天的任务"));
	}

	@Test
	public void signingInGivesANewSessionSoAPlantedOneStaysSignedOut() throws Exception {
		WebApp app = WebApp.get();
		Browser planter = new Browser(app);
		planter.get("/signin");
		assertTrue(planter.cookies.containsKey("JSESSIONID"));
		Browser victim = new Browser(app);
		// Both browsers now share one session id, which the second then signs in with.
		victim.cookies.putAll(planter.cookies);
		assertEquals("0", victim.json("/login", "userId", WebApp.ADMIN, "password", WebApp.ADMIN_PASSWORD)
				.getString("error"));
		// The first browser still holds the old id, so it stays signed out only if login issued a
		// new session.
		assertEquals("/signin", planter.get("/home").url().getPath());
	}
}
