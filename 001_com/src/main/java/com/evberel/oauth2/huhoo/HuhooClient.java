/*
 * Runs an OAuth2 authorization-code login against a remote provider and reads user and company
 * details from its API, using Jsoup for HTTP and json-lib for parsing. The URL from loginUrl sends
 * the browser to the provider. The code returned to the callback goes to getAccessToken, and the
 * resulting token feeds getUID, getUserInfo and getCompanyName. The three constructor fields are
 * shared by the login URL and the token exchange. Each remote call treats a reply "code" other
 * than "0" as failure and throws OauthException carrying the reply's "text".
 */
package com.evberel.oauth2.huhoo;

import com.evberel.bean.User;
import com.evberel.exception.OauthException;

import java.io.IOException;

import net.sf.json.JSONObject;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class HuhooClient {
	private final static String AUTHORIZE_URL = "https://open.huhoo.com/oauth2/authorize?client_id=";
	private final static String ACCESSTOKEN_URL = "https://open.huhoo.com/oauth2/access_token";
	private final static String TOKENINFO_URL = "https://open.huhoo.com/oauth2/token_info";
	private final static String COMPANYBASEINFO_URL = "https://open.huhoo.com/api/v1/company/baseinfo";
	private final static String COMPANYWORKER_URL = "https://open.huhoo.com/api/v1/company/worker";

	/**
	 * The same value is sent as redirect_uri both in loginUrl and in the token exchange, because
	 * OAuth2 token endpoints expect the two to match.
	 */
	private String callbackUrl = null;

	private String appkey = null;
	private String secret = null;

	public HuhooClient(String callbackUrl, String appKey, String secret) {
		this.callbackUrl = callbackUrl;
		this.appkey = appKey;
		this.secret = secret;
	}

	public String loginUrl() {
		// Produces the query parameters client_id=appkey, redirect_uri=callbackUrl and
		// response_type=code, which request an authorization code rather than a token.
		StringBuffer url = new StringBuffer(AUTHORIZE_URL);
		url.append(appkey).append("&redirect_uri=");
		url.append(callbackUrl);
		url.append("&response_type=code");
		return url.toString();
	}

	/**
	 * 
	 * get accesstoken
	 * 
	 * 返回的json示例如下：
	 * 正确返回：{"code":0,"text":null, "ext":{"access_token":
	 * "288b5xxxxxxxxxxxxxxxxxxxabb"}} 错误返回：{"code":101, "text":错误描述
	 * "ext":{}}
	 * 
	 * @param code
	 * @return
	 * @throws OauthException
	 */
	public String getAccessToken(String code) throws OauthException {
		try {
			// Form-encoded POST with a 10000 ms (10 second) timeout. The code is the one the
			// provider passed to the callback, and grant_type marks it as an authorization-code
			// exchange.
			Connection.Response res = Jsoup
					.connect(ACCESSTOKEN_URL)
					.data("client_id",
							appkey,
							"client_secret",
							secret,
							"grant_type",
							"authorization_code",
							"code",
							code,
							"redirect_uri",
							callbackUrl).method(Connection.Method.POST)
					.timeout(10000).execute();

			String body = res.body();
			JSONObject json = JSONObject.fromObject(body);
			// The code is read as a string, so a numeric JSON 0 still matches "0". A reply such as
			// {"code":101,"text":...} makes the method throw with that text instead of reading
			// ext.
			String result = json.getString("code");
			if (!"0".equals(result)) {
				throw new OauthException(json.getString("text"));
			}
			return json.getJSONObject("ext").getString("access_token");
		} catch (IOException e) {
			// Network failures and timeouts arrive here. Only the message is kept, so callers see
			// a single exception type for remote errors and transport errors.
			throw new OauthException(e.getMessage());
		}

	}

	/**
	 * 根据Token获取 User ID 错误返回：{"code":
	 * 101,"text":错误描述, "ext":null} 正确返回：{"code":0,"text":null, "ext":{"uid": "73253"}}
	 * 
	 * @param token
	 * @return
	 * @throws OauthException
	 */
	public String getUID(String token) throws OauthException {
		try {
			Connection.Response res = Jsoup.connect(TOKENINFO_URL)
					.data("access_token", token).method(Connection.Method.POST)
					.timeout(10000).execute();

			String body = res.body();
			JSONObject json = JSONObject.fromObject(body);
			String result = json.getString("code");
			if (!"0".equals(result)) {
				throw new OauthException(json.getString("text"));
			}
			// Returns the user id from the token's info. Unlike the other calls, the token is sent
			// as a POST form field rather than in the URL.
			return json.getJSONObject("ext").getString("uid");
		} catch (IOException e) {
			throw new OauthException(e.getMessage());
		}
	}

	/**
	 * 
	 * http://open.huhoo.com/api/v1/company/worker?cid=（公司ID）
	 * &access_token=(accesstoken) 正确返回：{"code":0, "text":null, "ext":{
	 * "is_admin", "worker_name", "worker_account", "worker_email" }}
	 * 
	 * 错误返回：{"code":101,"text":错误描述, "ext":null}
	 * 
	 */
	public User getUserInfo(String token, String cid) throws OauthException {
		try {
			StringBuffer url = new StringBuffer(COMPANYWORKER_URL);
			// The company id and token travel in the GET query string, appended as given.
			url.append("?cid=").append(cid).append("&access_token=")
					.append(token);
			Connection.Response res = Jsoup.connect(url.toString()).method(Connection.Method.GET)
					.timeout(10000).execute();

			String body = res.body();

			JSONObject json = JSONObject.fromObject(body);
			String result = json.getString("code");
			if (!"0".equals(result)) {
				throw new OauthException(json.getString("text"));
			}

			User u = new User();
			// Fields are copied from ext into the public fields of User. is_admin must parse as a
			// boolean.
			u.isAdmin = json.getJSONObject("ext").getBoolean("is_admin");
			u.name = json.getJSONObject("ext").getString("worker_name");
			u.email = json.getJSONObject("ext").getString("worker_email");
			// An email that is empty or only whitespace (for example "  ") is replaced by
			// worker_account, so the User always gets some identifier.
			if (u.email == null || u.email.trim().length() == 0) {
				// 如果email为空使用worker_account
				u.email = json.getJSONObject("ext").getString("worker_account");
			}
			return u;
		} catch (IOException e) {
			throw new OauthException(e.getMessage());
		}
	}

	/**
	 * http://open.huhoo.com/api/v1/company/baseinfo?cid=（公司ID）&access_token=(accesstoken)
	 * 正确返回：
	 * {"code":0, "text":null, "ext":{ "company_id":"78934", "company_name":"好朋友"
	 * }}
	 * 
	 * 错误返回：{"code":101,"text":错误描述, "ext":null}
	 * 
	 * @param cid
	 * @param token
	 * @return
	 * @throws OauthException
	 */
	public String getCompanyName(String cid, String token)
			throws OauthException {
		// Takes (cid, token), the reverse of getUserInfo's (token, cid), so callers must watch the
		// argument order.
		StringBuffer url = new StringBuffer(COMPANYBASEINFO_URL);
		url.append("?cid=").append(cid).append("&access_token=").append(token);

		try {
			Connection.Response res = Jsoup.connect(url.toString()).method(Connection.Method.GET)
					.timeout(10000).execute();

			String body = res.body();

			JSONObject json = JSONObject.fromObject(body);
			String result = json.getString("code");
			if (!"0".equals(result)) {
				throw new OauthException(json.getString("text"));
			}
			return json.getJSONObject("ext").getString("company_name");
		} catch (IOException e) {
			throw new OauthException(e.getMessage());
		}
	}

	/**
	 * A standalone check that parses a sample reply whose ext is an array and prints its code and
	 * the first element's nickname. No other method here calls it.
	 */
	public static void main(String[] args) {
		String body = "{\"code\":0,\"text\":null,\"ext\":[{\"headpic\": \"http://res.huhoo.cn/a/none.jpg\",\"nickname\": \"虎虎用户\"}]}";
		JSONObject json = JSONObject.fromObject(body);
		String code = json.getString("code");
		System.out.println(code);
		if ("0".equals(code)) {
			System.out.println(json.getJSONArray("ext").getJSONObject(0)
					.getString("nickname"));
		}
	}
}
