/*
 * Checks the licence pages, the licence fallback in LicenseManager and the partner sign-in at
 * /blogoulogin, each through a fresh Browser on the shared WebApp. jsonp unwraps callback(...)
 * answers so their JSON can be read. The sign-in test first creates a partner user, then signs the
 * same user in again, then checks that each bad signature, password or message is refused.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;
import com.evberel.license.LicenseManager;
import com.evberel.util.MD5;

import net.sf.json.JSONObject;

import org.junit.Test;

/** Licence pages and the partner sign-in. */
public class LicenseBlogouTest {

	/**
	 * Checks that the body is wrapped in callback( and ), then parses what lies between; for
	 * cb({"error":"0"}) with callback cb it parses {"error":"0"}.
	 */
	static JSONObject jsonp(String body, String callback) {
		assertTrue(body, body.startsWith(callback + "(") && body.endsWith(")"));
		return JSONObject.fromObject(body.substring(callback.length() + 1, body.length() - 1));
	}

	@Test
	public void licencePagesShowTheFreeCountAndRefuseAWrongKey() throws Exception {
		Browser browser = new Browser(WebApp.get());
		assertTrue(browser.get("/license").body().contains("/license/step1"));
		// With no licence saved, the count shown is 1.
		assertTrue(browser.get("/license/step1").parse().text().contains("当前授权数：1"));
		assertTrue(browser.page("/license/step2", "sn", "SN-123").text().contains("SN-123"));
		// A key and ciphertext that do not form a valid licence are refused with error 1 and a
		// fixed message.
		JSONObject refused = browser.json("/license/save", "key", "bm90IGEga2V5", "ciphertext", "bm90IGNpcGhlcg==");
		assertEquals("1", refused.getString("error"));
		assertEquals("授权信息验证不成功，请稍后重试", refused.getString("errorMsg"));
		// The refused save leaves the count at 1.
		assertTrue(browser.get("/license/finish").parse().text().contains("当前授权数：1"));
	}

	@Test
	public void serialAnswerIsJsonpOfKeyAndCiphertext() throws Exception {
		// The callback is sent as cb_1<x> but the answer is expected to be wrapped as cb_1x,
		// without the angle brackets.
		JSONObject answer = jsonp(new Browser(WebApp.get()).get("/license/sn?jsoncallback=cb_1<x>").body().trim(), "cb_1x");
		assertEquals("0", answer.getString("error"));
		assertTrue(answer.getString("key").length() > 0 && answer.getString("ciphertext").length() > 0);
	}

	@Test
	public void licenceFallsBackToOneForAMissingOrEmptyKeyOrCiphertext() {
		// A null or blank key, or an empty ciphertext, gives the count of 1 without a check.
		assertEquals(1, LicenseManager.getLicense(null, "x"));
		assertEquals(1, LicenseManager.getLicense(" ", "x"));
		assertEquals(1, LicenseManager.getLicense("a2V5", ""));
	}

	@Test
	public void partnerSignInCreatesOrSignsInTheUser() throws Exception {
		WebApp app = WebApp.get();
		String userId = "partner" + System.nanoTime() % 1000000;
		// The signature is the MD5 of the user id followed by a fixed suffix; the server must
		// build the same value to accept it.
		String sign = MD5.getMD5(userId + "<LOGIN_SIGN_SALT>");
		Browser first = new Browser(app);
		JSONObject created = jsonp(first.post("/blogoulogin", "jsoncallback", "cb", "companyName", "合作公司", "userId", userId,
				"userName", "合作用户", "email", "p@example.com", "password", "secret", "m", sign).body().trim(), "cb");
		assertEquals("0", created.getString("error"));
		assertTrue(first.get("/home").parse().text().contains("合作用户"));
		assertTrue(first.get("/blogou").body().contains("合作网站"));
		// The user created by the partner sign-in is an admin of the new company.
		assertEquals(1, NotesTest.queryInt("SELECT IsAdmin FROM T_User_Info WHERE UserId = ?", userId));

		Browser second = new Browser(app);
		// A second sign-in needs only the user id, password and signature, and adds no second user
		// row.
		assertEquals("0", jsonp(second.post("/blogoulogin", "jsoncallback", "cb", "userId", userId, "password", "secret",
				"m", sign).body().trim(), "cb").getString("error"));
		assertEquals(1, NotesTest.queryInt("SELECT COUNT(*) FROM T_User_Info WHERE UserId = ?", userId));

		// Each case is signature, password and msg: a signature from another suffix, no signature,
		// no password, a non-empty msg, and a wrong password.
		String[][] refusedCases = {{MD5.getMD5(userId + "other"), "secret", ""}, {"", "secret", ""}, {sign, "", ""},
				{sign, "secret", "合作方提示"}, {sign, "wrong", ""}};
		for (String[] bad : refusedCases) {
			JSONObject refused = jsonp(new Browser(app).post("/blogoulogin", "jsoncallback", "cb", "userId", userId,
					"m", bad[0], "password", bad[1], "msg", bad[2]).body().trim(), "cb");
			// The three values joined form the failure message, so a failing case can be told
			// apart.
			assertEquals(bad[0] + bad[1] + bad[2], "1", refused.getString("error"));
		}
		// A browser that never signed in is sent to /signin.
		assertTrue(new Browser(app).get("/blogou").url().getPath().equals("/signin"));
	}
}
