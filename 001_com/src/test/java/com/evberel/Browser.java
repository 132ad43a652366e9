package com.evberel;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import net.sf.json.JSONObject;

/**
 * A browser on the test app: one jsoup session, so cookies are kept between requests.
 */
public class Browser {
	private final WebApp app;
	public final Connection session = Jsoup.newSession().ignoreContentType(true).ignoreHttpErrors(true)
			.timeout(60000).followRedirects(true);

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

	public Connection.Response get(String path) throws Exception {
		return session.newRequest().url(app.url + path).method(Connection.Method.GET).execute();
	}

	public Connection.Response post(String path, String... data) throws Exception {
		return session.newRequest().url(app.url + path).method(Connection.Method.POST).data(data).execute();
	}

	public Document page(String path, String... data) throws Exception {
		return post(path, data).parse();
	}

	public JSONObject json(String path, String... data) throws Exception {
		return JSONObject.fromObject(post(path, data).body().trim());
	}
}
