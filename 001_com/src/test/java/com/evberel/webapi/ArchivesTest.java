/*
 * Integration tests for the business-archives lookup and the web search, run through Browser
 * against the test WebApp and its stubbed remote sites. They check that a lookup scrapes once and
 * is then served from cache until refresh is asked for, and that one region needs a captcha shown
 * on a page first. They also check that SearchEngine.getInstance picks an engine from the place in
 * a company name and returns null for the other names tried, and that each engine reads its own
 * site's page.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;
import com.evberel.bean.CaptchaEntity;
import com.evberel.businessarchives.BeijingSearchEngine;
import com.evberel.businessarchives.CaptchaEntityManager;
import com.evberel.businessarchives.GuangdongSearchEngine;
import com.evberel.businessarchives.GuangzhouSearchEngine;
import com.evberel.businessarchives.HangzhouSearchEngine;
import com.evberel.businessarchives.SearchEngine;
import com.evberel.businessarchives.ShanghaiSearchEngine;
import com.evberel.businessarchives.WuhanSearchEngine;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/** Company business archives and web search. */
public class ArchivesTest {

	/**
	 * Puts name and its value in front of any extra pairs, so archive(b, n, "refresh", "1") sends
	 * name=n&refresh=1.
	 */
	static JSONObject archive(Browser b, String name, String... more) throws Exception {
		String[] data = new String[more.length + 2];
		data[0] = "name";
		data[1] = name;
		System.arraycopy(more, 0, data, 2, more.length);
		return b.json("/company/businessArchives", data);
	}

	@Test
	public void archivesOfEachRegionAreScrapedThenCached() throws Exception {
		WebApp app = WebApp.get();
		Browser admin = Browser.admin();
		assertTrue(admin.get("/company/" + CustomersTest.createCompany(admin, "上海东方贸易有限公司")).body()
				.contains("/company/businessArchives"));
		JSONObject info = archive(admin, "上海东方贸易有限公司").getJSONObject("info");
		assertEquals("310000000012345", info.getString("SN"));
		assertEquals("王建国", info.getString("Header"));
		assertEquals("上海市浦东新区世纪大道100号", info.getString("Address"));
		// Remembers the stub's call count; the next lookup must not add to it, which shows the
		// cached result was used.
		int calls = app.stubs.calls("www.sgs.gov.cn").size();
		assertEquals("王建国", archive(admin, "上海东方贸易有限公司").getJSONObject("info").getString("Header"));
		assertEquals(calls, app.stubs.calls("www.sgs.gov.cn").size());
		// refresh=1 forces a new scrape, which costs two more calls to the stub host.
		assertEquals("0", archive(admin, "上海东方贸易有限公司", "refresh", "1").getString("error"));
		assertEquals(calls + 2, app.stubs.calls("www.sgs.gov.cn").size());

		assertEquals("张伟", archive(admin, "北京华夏文化传媒有限公司").getJSONObject("info").getString("Header"));
		// error 1 is returned both for a place that maps to no engine and for a name the stub site
		// does not know.
		assertEquals("1", archive(admin, "纽约第五大道贸易有限公司").getString("error"));
		assertEquals("1", archive(admin, "上海无此公司有限公司").getString("error"));
	}

	@Test
	public void guangzhouNeedsTheCaptchaShownOnThePage() throws Exception {
		WebApp app = WebApp.get();
		Browser admin = Browser.admin();
		String name = "广州南方电器有限公司";
		// error 2 means a captcha is needed; it comes back both before any captcha is sent and for
		// a wrong code.
		assertEquals("2", archive(admin, name).getString("error"));
		byte[] image = admin.get("/company/captcha").bodyAsBytes();
		// The second byte of a PNG header is 'P', so this checks that an image was served.
		assertEquals('P', image[1]);
		// The captcha entity kept under "gz" holds the session cookie, which lets the stub report
		// the code it showed.
		CaptchaEntity shown = CaptchaEntityManager.getInstance().get("gz", false);
		String code = app.stubs.captcha(shown.cookies.get("ASP.NET_SessionId"));
		assertEquals("2", archive(admin, name, "captcha", "0000").getString("error"));
		JSONObject ok = archive(admin, name, "captcha", code);
		assertEquals("0", ok.getString("error"));
		assertEquals("黄志强", ok.getJSONObject("info").getString("Header"));
		// Once the correct code has worked, the result is cached, so a plain lookup succeeds
		// without a captcha.
		assertEquals("黄志强", archive(admin, name).getJSONObject("info").getString("Header"));
	}

	@Test
	public void regionChoiceAndNameValidity() {
		assertTrue(SearchEngine.getInstance("上海北京联合有限公司") instanceof ShanghaiSearchEngine);
		assertTrue(SearchEngine.getInstance("北京华夏文化传媒有限公司") instanceof BeijingSearchEngine);
		assertTrue(SearchEngine.getInstance("湖北楚天机械制造有限公司") instanceof WuhanSearchEngine);
		assertTrue(SearchEngine.getInstance("广州珠江食品有限公司") instanceof GuangzhouSearchEngine);
		assertTrue(SearchEngine.getInstance("杭州西湖茶业有限公司") instanceof HangzhouSearchEngine);
		assertTrue(SearchEngine.getInstance("佛山陶瓷实业有限公司") instanceof GuangdongSearchEngine);
		assertNull(SearchEngine.getInstance("深圳某某科技有限公司"));
		assertNull(SearchEngine.getInstance("上海小店"));
		assertNull(SearchEngine.getInstance("上海张三个体经营部门店"));
	}

	@Test
	public void eachEngineReadsItsSitesPage() throws Exception {
		WebApp.get();
		String[][] cases = {{"湖北楚天机械制造有限公司", "赵强", "420100000333444"},
				{"杭州西湖茶业有限公司", "周杰", "330100000077777"}, {"佛山陶瓷实业有限公司", "何亮", "440600000099999"}};
		for (String[] c : cases) {
			// Calls the engine directly with getCompanyInfo(true), bypassing the web layer;
			// FoundedDate must come out as yyyy-MM-dd.
			java.util.Map<String, Object> info = SearchEngine.getInstance(c[0]).getCompanyInfo(true);
			assertEquals(c[0], c[1], info.get("Header"));
			assertEquals(c[0], c[2], info.get("SN"));
			assertTrue(c[0], String.valueOf(info.get("FoundedDate")).matches("\\d{4}-\\d{2}-\\d{2}"));
		}
	}

	@Test
	public void webSearchListsResultsForAHeldCompany() throws Exception {
		Browser admin = Browser.admin();
		JSONArray results = admin.json("/company/searchEngine", "keyword", "杭州钱塘网络科技有限公司").getJSONArray("result");
		assertEquals(1, results.size());
		assertEquals("杭州钱塘网络科技有限公司", results.getJSONObject(0).getString("title"));
		assertTrue(results.getJSONObject(0).getString("desc").contains("网络技术开发"));
		assertTrue(results.getJSONObject(0).getString("urlLink").startsWith("http://"));
		// A keyword the search does not know yields an empty result array, not an error.
		assertEquals(0, admin.json("/company/searchEngine", "keyword", "无此公司").getJSONArray("result").size());
	}
}
