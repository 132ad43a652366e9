/*
 * Integration tests for tasks, deals, task and deal categories, and the report charts, driven
 * through Browser against the test WebApp. The helpers addTask and addDeal, together with TODAY
 * and day(offset), build dated fixtures that CustomersTest also uses. The checks cover the task
 * counts on the home page, privacy of tasks and deals between users, category order, won-deal
 * search, totals, deal export through the deals_filters cookie, and charts answered as XML for
 * date ranges inside and outside today.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jsoup.Connection.Response;
import org.junit.Test;

/** Tasks, deals, their categories and the reports. */
public class DealsTasksTest {
	/**
	 * Today's date as yyyy-MM-dd, fixed once when the class loads.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * Shifts today by offset days. Calendar carries over month ends, so day(1) on the last day of
	 * a month gives the first of the next month.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static int addTask(Browser b, String title, String due, int category, String responsible, int visible) throws Exception {
		return b.json("/task?operation=new", "TaskTitle", title, "DueDate", due, "CategoryId", "" + category,
				"ResponsibleUserId", responsible, "TaskVisible", "" + visible).getInt("taskId");
	}

	static int addDeal(Browser b, int company, String name, String price) throws Exception {
		// The deal gets customerName "c" and type 0. Its id is read from the redirect path
		// /deals/<id>.
		Response r = b.post("/deals?operation=new", "customerId", "" + company, "customerName", "c", "customerType", "0",
				"dealName", name, "price", price, "commission", "10", "responsibleUserId", "admin");
		return Integer.parseInt(r.url().getPath().replace("/deals/", ""));
	}

	@Test
	public void tasksAreAddedFinishedMovedDeletedAndCountedOnHome() throws Exception {
		String userId = "" + System.nanoTime() % 10000000;
		Browser user = CustomersTest.addUser(userId, "pw");
		assertTrue(user.get("/task").body().contains("/task?operation=list"));
		int catA = user.json("/taskcategory?operation=new", "categoryName", "类甲").getInt("taskCategoryId");
		int catB = user.json("/taskcategory?operation=new", "categoryName", "类乙").getInt("taskCategoryId");
		int t1 = addTask(user, "今天一", TODAY, catA, userId, 1);
		// A due date with a time still counts as today, so the home page shows two tasks for
		// today; t3 falls tomorrow.
		int t2 = addTask(user, "今天二", TODAY + " 18:00", catB, userId, 1);
		int t3 = addTask(user, "明天", day(1), catA, userId, 1);
		assertTrue(user.page("/home").text().contains("今天的任务：2"));
		assertEquals(2, user.json("/task?operation=list", "Category", "" + catA).getJSONArray("tasks").size());

		// updateType 1 finishes the task, and the Collection 1 list then holds one task.
		assertEquals(1, user.json("/task/" + t1 + "/update", "updateType", "1").getInt("result"));
		assertEquals(1, user.json("/task?operation=list", "Collection", "1").getJSONArray("tasks").size());
		// updateType 2 moves t3 to today. With t1 finished and t2 deleted, the home page shows one
		// task for today and none for tomorrow.
		assertEquals(1, user.json("/task/" + t3 + "/update", "updateType", "2", "DueDate", TODAY).getInt("result"));
		assertEquals(1, user.json("/task/" + t2 + "/delete").getInt("result"));
		String home = user.page("/home").text();
		assertTrue(home.contains("今天的任务：1") && home.contains("明天的任务：0"));
		// An update without updateType changes the title, date, owner, category and visibility
		// together.
		assertEquals(1, user.json("/task/" + t3 + "/update", "TaskTitle", "改名", "DueDate", day(1),
				"ResponsibleUserId", "admin", "CategoryId", "" + catB, "TaskVisible", "0").getInt("result"));
	}

	@Test
	public void privateTasksOfOthersStayHidden() throws Exception {
		String userId = "" + System.nanoTime() % 10000000;
		Browser user = CustomersTest.addUser(userId, "pw");
		Browser other = CustomersTest.addUser(userId + "9", "pw");
		// TaskVisible 0 makes a task private: the other user sees only the public one, while admin
		// sees both.
		addTask(user, "私有任务", TODAY, 0, userId, 0);
		addTask(user, "公开任务", TODAY, 0, userId, 1);
		JSONArray seen = other.json("/task?operation=list", "ResponsibleUserId", userId).getJSONArray("tasks");
		assertEquals(1, seen.size());
		assertEquals("公开任务", seen.getJSONObject(0).getString("TaskTitle"));
		assertEquals(2, Browser.admin().json("/task?operation=list", "ResponsibleUserId", userId).getJSONArray("tasks").size());
	}

	@Test
	public void categoryListsAreAddedRecolouredSortedAndDeleted() throws Exception {
		Browser admin = Browser.admin();
		// The same steps run for task categories and deal categories; each row holds the path, the
		// JSON id key and the page heading.
		for (String[] c : new String[][] {{"taskcategory", "taskCategoryId", "任务分类"}, {"dealcategory", "dealCategoryId", "商机分类"}}) {
			int a = admin.json("/" + c[0] + "?operation=new", "categoryName", "分类甲").getInt(c[1]);
			int b = admin.json("/" + c[0] + "?operation=new", "categoryName", "分类乙").getInt(c[1]);
			assertEquals("0", admin.json("/" + c[0] + "/" + a + "/update", "categoryName", "分类丙", "color", "#ff0000")
					.getString("error"));
			// order lists ids as k=<id> pairs with b before a, so the renamed a appears after b on
			// the page.
			assertEquals("0", admin.json("/" + c[0] + "?operation=sort", "order", "k=" + b + "&k=" + a).getString("error"));
			String page = admin.get("/" + c[0]).body();
			assertTrue(page.contains(c[2]) && page.contains("#ff0000") && page.indexOf("分类乙") < page.indexOf("分类丙"));
			assertEquals("0", admin.json("/" + c[0] + "/" + a + "/delete").getString("error"));
			assertFalse(admin.get("/" + c[0]).body().contains("分类丙"));
		}
	}

	@Test
	public void dealsAreCreatedShownChangedSearchedExportedAndDeleted() throws Exception {
		Browser admin = Browser.admin();
		String name = CustomersTest.unique("商机公司");
		int company = CustomersTest.createCompany(admin, name);
		assertTrue(admin.get("/deals/new").body().contains("dealName"));
		assertTrue(admin.get("/company/" + company + "/deals/new").body().contains(name));
		String dealName = CustomersTest.unique("大单");
		int won = addDeal(admin, company, dealName, "1000");
		int open = addDeal(admin, company, dealName + "二", "500");
		assertTrue(admin.get("/deals/" + won).body().contains(dealName));
		assertTrue(admin.get("/deals/" + won + "/edit").body().contains("1000"));
		admin.post("/deals/" + won + "/update", "customerId", "" + company, "customerName", name, "customerType", "0",
				"dealName", dealName, "price", "1200", "commission", "12", "responsibleUserId", "admin");
		// DealStatus 2 marks the deal as won today, which the WonStartDate/WonEndDate search then
		// finds.
		assertEquals("0", admin.json("/deals/" + won + "/update", "DealStatus", "2", "DealName", dealName).getString("error"));
		assertTrue(admin.get("/deals/" + won + "/background/edit").body().contains("background"));
		admin.post("/deals/" + won + "/background/edit?operation=update", "background", "背景说明");
		assertTrue(admin.get("/deals/" + won).body().contains("背景说明"));

		assertTrue(admin.get("/deals").body().contains("/deals/search"));
		JSONObject wonList = admin.json("/deals/search", "DealStatus", "2", "WonStartDate", TODAY, "WonEndDate", TODAY);
		assertTrue(wonList.getJSONArray("deals").toString().contains(dealName));
		assertFalse(wonList.getJSONArray("deals").toString().contains(dealName + "二"));
		JSONObject totals = admin.json("/deals/search", "DealStatus", "2", "ShowWonTotalInfo", "1", "WonStartDate", TODAY);
		// The total is at least 1200 because earlier won deals from today are counted as well; a
		// start date of tomorrow gives a count of 0.
		assertTrue(totals.getDouble("totalMoney") >= 1200);
		assertEquals(0, admin.json("/deals/search", "DealStatus", "2", "ShowWonTotalInfo", "1", "WonStartDate", day(1))
				.getInt("totalWonNum"));

		// Export reads its filters from the deals_filters cookie. Cell 1 holds the deal name, and
		// the '|' after each name makes the check match the exact name and not the name with 二
		// added.
		admin.cookies.put("deals_filters", URLEncoder.encode("DealStatus=2&CategoryId=0&ResponsibleUserId=&StartDate=&EndDate=", "UTF-8"));
		org.apache.poi.ss.usermodel.Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(
				admin.get("/deals/export").bodyAsBytes())).getSheetAt(0);
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			rows.append(sheet.getRow(i).getCell(1)).append('|');
		}
		assertTrue(rows.toString(), rows.toString().contains(dealName + "|"));
		assertFalse(rows.toString().contains(dealName + "二"));

		assertTrue(admin.get("/deals/" + open + "/confirm_destroy").body().contains(dealName + "二"));
		assertEquals("/deals", admin.post("/deals/" + open + "/delete").url().getPath());
		// After deletion the deal page shows either the no-permission text or the error text.
		assertTrue(admin.get("/deals/" + open).body().contains("没有权限") || admin.get("/deals/" + open).body().contains("出错了"));
	}

	@Test
	public void dealCustomersAreAddedAndRemoved() throws Exception {
		Browser admin = Browser.admin();
		int company = CustomersTest.createCompany(admin, CustomersTest.unique("主客户"));
		int second = CustomersTest.createCompany(admin, CustomersTest.unique("第二客户"));
		int deal = addDeal(admin, company, "合作", "1");
		assertEquals("0", admin.json("/dealCustomer?operation=new", "DealId", "" + deal, "CustomerId", "" + second,
				"CustomerName", "第二", "CustomerType", "0").getString("error"));
		// Adding the same customer to the deal a second time answers error 1.
		assertEquals("1", admin.json("/dealCustomer?operation=new", "DealId", "" + deal, "CustomerId", "" + second,
				"CustomerName", "第二", "CustomerType", "0").getString("error"));
		assertTrue(admin.get("/deals/" + deal).body().contains("removeCustomer(" + second + ")"));
		assertEquals("0", admin.json("/dealCustomer?operation=delete", "DealId", "" + deal, "CustomerId", "" + second)
				.getString("error"));
		assertFalse(admin.get("/deals/" + deal).body().contains("removeCustomer(" + second + ")"));
	}

	@Test
	public void dealFormsOfferCustomersByNameAndSavingLinksTheChosenOne() throws Exception {
		Browser admin = Browser.admin();
		String name = CustomersTest.unique("选客户");
		CustomersTest.createCompany(admin, name);
		int person = CustomersTest.createPeople(admin, name + "人", name);
		assertTrue(admin.get("/deals/new").body().contains("customerLookup(f.customerName, f.customerId, f.customerType)"));
		// The term drops the first character, and type -1 covers both companies and people, so the
		// company and its person both match.
		JSONArray offered = JSONArray.fromObject(admin.post("/customerName?operation=list", "term", name.substring(1), "type", "-1").body().trim());
		assertEquals(2, offered.size());
		// Picks the entry whose Type is 1, which must be the person.
		JSONObject chosen = offered.getJSONObject(offered.getJSONObject(0).getInt("Type") == 1 ? 0 : 1);
		assertEquals(person, chosen.getInt("id"));
		int deal = Integer.parseInt(admin.post("/deals?operation=new", "customerName", chosen.getString("value"),
				"customerId", chosen.getString("id"), "customerType", chosen.getString("Type"), "dealName", "选中")
				.url().getPath().replace("/deals/", ""));
		String page = admin.get("/deals/" + deal).body();
		assertTrue(page.contains("/people/" + person) && page.contains("customerLookup(dc.CustomerName"));
	}

	@Test
	public void publicDealBackgroundOpensAndSavesForItsPlainUserOwner() throws Exception {
		String userId = CustomersTest.unique("");
		Browser user = CustomersTest.addUser(userId, "pw");
		// A plain user creates a company and then a deal for it with itself as the responsible
		// user, and must be able to open and save that deal's background.
		int deal = Integer.parseInt(user.post("/deals?operation=new", "customerId", "" + CustomersTest.createCompany(user,
				CustomersTest.unique("背景公司")), "dealName", "背景商机", "responsibleUserId", userId).url().getPath()
				.replace("/deals/", ""));
		assertTrue(user.get("/deals/" + deal + "/background/edit").body().contains("name=\"background\""));
		user.post("/deals/" + deal + "/background/edit?operation=update", "background", "用户背景");
		assertTrue(user.get("/deals/" + deal).body().contains("用户背景"));
	}

	@Test
	public void reportsCountWithinTheDateRange() throws Exception {
		Browser admin = Browser.admin();
		int company = CustomersTest.createCompany(admin, CustomersTest.unique("报表公司"));
		int deal = addDeal(admin, company, "报表商机", "300");
		admin.json("/deals/" + deal + "/update", "DealStatus", "2", "DealName", "报表商机");
		addTask(admin, "报表任务", TODAY, 0, "admin", 1);
		assertTrue(admin.get("/report").body().contains("/report/chart/"));

		// wonNum counts only deals won inside the range, so tomorrow through the day after gives
		// 0.
		assertTrue(admin.json("/report/chart/deal", "startDate", TODAY, "endDate", TODAY).getInt("wonNum") >= 1);
		assertEquals(0, admin.json("/report/chart/deal", "startDate", day(1), "endDate", day(2)).getInt("wonNum"));
		assertTrue(admin.json("/report/chart/task", "startDate", TODAY, "endDate", TODAY).getJSONArray("result").size() >= 1);
		assertEquals(0, admin.json("/report/chart/task", "startDate", day(1)).getJSONArray("result").size());
		for (String chart : new String[] {"deal2", "customer", "customer2", "nextContactcustomerTotalNum"}) {
			// For each chart, ranges both with and without today must answer XML containing a rows
			// element.
			String in = admin.post("/report/chart/" + chart, "type", "99", "startDate", day(-1), "endDate", day(1)).body();
			String out = admin.post("/report/chart/" + chart, "type", "99", "startDate", day(30), "endDate", day(31)).body();
			assertTrue(chart, in.startsWith("<?xml") && out.contains("<rows>"));
		}
		// deal2 emits a row element only when the range contains today's won deal.
		assertTrue(admin.post("/report/chart/deal2", "type", "99", "startDate", TODAY, "endDate", TODAY).body().contains("<row "));
		assertFalse(admin.post("/report/chart/deal2", "type", "99", "startDate", day(30), "endDate", day(31)).body().contains("<row "));
		admin.post("/company?operation=new", "companyName", CustomersTest.unique("私有报表"), "visible", "4", "permissionsId", "admin");
		// After admin creates a private company, the customer total chart lists a row with
		// PermissionsId admin.
		assertTrue(admin.post("/report/chart/customerTotalNum").body().contains("PermissionsId=\"admin\""));
	}
}
