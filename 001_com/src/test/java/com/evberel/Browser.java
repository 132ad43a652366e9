/*
 * Wraps Jsoup so that every request to the test app sends this browser's cookie map and then
 * merges in the cookies the response sets, which keeps a signed-in session alive across calls. All
 * requests go through connect and then execute; get, post, page and json differ only in the method
 * and in how the body is read. signedIn posts to /login and checks the JSON "error" field before
 * handing the browser back.
 */
package com.evberel;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import net.sf.json.JSONObject;

/**
 * A browser on the test app: its cookies are kept from one request to the next.
 */
public class Browser {
	private final WebApp app;
	/**
	 * Public so tests can plant filter cookies before a request; a cookie the app sets again
	 * replaces the old value.
	 */
	public final Map<String, String> cookies = new HashMap<String, String>();

	public Browser(WebApp app) {
		this.app = app;
	}

	/** A new browser signed in as userId. */
	public static Browser signedIn(WebApp app, String userId, String password) throws Exception {
		Browser browser = new Browser(app);
		JSONObject answer = browser.json("/login", "userId", userId, "password", password);
		if (!"0".equals(answer.getString("error"))) {
			throw new IllegalStateException("sign-in failed for " + userId + ": " + answer);
		}
		return browser;
	}

	public static Browser admin() throws Exception {
		return signedIn(WebApp.get(), WebApp.ADMIN, WebApp.ADMIN_PASSWORD);
	}

	/** A request to path carrying this browser's cookies; run it with execute. */
	public Connection connect(String path) {
		// POST unless the caller changes it; error statuses come back as responses rather than
		// exceptions, and maxBodySize 0 lifts the size limit.
		return Jsoup.connect(app.url + path).cookies(cookies).ignoreContentType(true).ignoreHttpErrors(true)
				.timeout(60000).maxBodySize(0).method(Connection.Method.POST);
	}

	public Connection.Response execute(Connection connection) throws Exception {
		Connection.Response response = connection.execute();
		cookies.putAll(response.cookies());
		return response;
	}

	public Connection.Response get(String path) throws Exception {
		return execute(connect(path).method(Connection.Method.GET));
	}

	public Connection.Response post(String path, String... data) throws Exception {
		return execute(connect(path).data(data));
	}

	public Document page(String path, String... data) throws Exception {
		return post(path, data).parse();
	}

	public JSONObject json(String path, String... data) throws Exception {
		// Trimmed so surrounding whitespace does not break the parse.
		return JSONObject.fromObject(post(path, data).body().trim());
	}
}
