/*
 * Runs the mobile pages under /m with a newly registered user per test, so customer lists and
 * counts belong to that user alone. create posts the mobile customer form and reads the new id
 * from the edit link on the detail page it answers with. The remaining tests chain sign-in,
 * customer paging, duplicate names, notes and tasks, and default words for a newly registered
 * company, and check some results through the web pages or the database.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.sf.json.JSONObject;

import org.jsoup.nodes.Document;
import org.junit.Test;

/** The mobile site under /m. */
public class MobileTest {

	/**
	 * The user id is a number of up to seven digits from nanoTime; a successful sign-in ends on
	 * /m.
	 */
	static Browser mobileUser() throws Exception {
		String userId = "" + System.nanoTime() % 10000000;
		CustomersTest.addUser(userId, "pw");
		Browser phone = new Browser(WebApp.get());
		assertEquals("/m", phone.post("/m/doLogin", "userId", userId, "password", "pw").url().getPath());
		return phone;
	}

	/** Creates a customer through the mobile form; answers the id shown on the detail page. */
	static int create(Browser phone, String name, String type, String parent) throws Exception {
		Document detail = phone.page("/m/customer/create", "customerName", name, "customerType", type,
				"parentCustomerId", parent, "phone", "13600000000", "phoneType", "手机", "phoneId", "0");
		assertTrue(detail.text().contains(name) && detail.text().contains("13600000000"));
		// The id comes from the 修改 link, dropping everything through id=; /m/customer/edit?id=42
		// gives 42.
		return Integer.parseInt(detail.select("a:contains(修改)").attr("href").replaceAll(".*id=", ""));
	}

	@Test
	public void signInShowsTheMessageThenTheHomePage() throws Exception {
		Browser phone = new Browser(WebApp.get());
		assertTrue(phone.get("/m").body().contains("/m/doLogin"));
		assertTrue(phone.get("/m/login").body().contains("/m/doLogin"));
		assertTrue(phone.post("/m/doLogin", "userId", "admin", "password", "wrong").body().contains("帐号或密码错误"));
		assertTrue(phone.get("/m/customers").body().contains("/m/doLogin"));
		assertTrue(mobileUser().get("/m").body().contains("我的客户"));
	}

	@Test
	public void customersAreSearchedPagedCreatedAndEdited() throws Exception {
		Browser phone = mobileUser();
		assertTrue(phone.get("/m/customers").body().contains("/m/customer/list"));
		assertTrue(phone.get("/m/customer/new?customerType=0").body().contains("/m/customer/create"));
		String prefix = CustomersTest.unique("手机客户");
		int company = 0;
		// Eleven companies make two pages of ten; company keeps the id of the last one, named
		// prefix + 10.
		for (int i = 0; i < 11; i++) {
			company = create(phone, prefix + i, "0", "0");
		}
		JSONObject first = phone.json("/m/customer/list", "SearchKey", prefix);
		assertEquals(11, first.getInt("totalNums"));
		assertEquals(2, first.getInt("totalPages"));
		assertEquals(10, first.getJSONArray("notes").size());
		// Offset 10 asks for the second page, which holds the one remaining company.
		assertEquals(1, phone.json("/m/customer/list", "SearchKey", prefix, "Offset", "10", "TotalPages", "2")
				.getJSONArray("notes").size());

		// Type 1 with a parent id creates a contact under the last company, whose name then shows
		// on the contact's page.
		int person = create(phone, "钱七", "1", "" + company);
		assertTrue(phone.get("/m/customer?id=" + person).body().contains(prefix + "10"));
		assertTrue(phone.get("/m/customer/edit?id=" + company).body().contains(prefix + "10"));
		Document updated = phone.page("/m/customer/update", "customerId", "" + company, "customerName", prefix + "改",
				"email", "m@example.com", "emailType", "工作", "emailId", "0");
		assertTrue(updated.text().contains(prefix + "改") && updated.text().contains("m@example.com"));
		// The email change made on the phone is also visible on the admin's web page for the
		// company.
		assertTrue(Browser.admin().get("/company/" + company).body().contains("m@example.com"));
	}

	@Test
	public void aDuplicateNameShowsTheExistingCustomerAndOnlyItsNotes() throws Exception {
		Browser phone = mobileUser();
		String name = CustomersTest.unique("重名");
		int company = create(phone, name, "0", "0");
		phone.json("/note?operation=new", "SubjectId", "" + company, "SubjectName", name, "SubjectType", "0", "Remark", "本公司记录");
		// Creating a second customer with the same name answers with the existing one instead of a
		// new customer.
		Document again = phone.page("/m/customer/create", "customerName", name, "customerType", "0");
		assertTrue(again.text().contains("已经存在同名的客户") && again.text().contains("本公司记录"));
		// Exactly one list item: the note of this company, not notes of other customers.
		assertEquals(1, again.select("li").size());
		// The edit link points at the existing company's id.
		assertEquals("" + company, again.select("a:contains(修改)").attr("href").replaceAll(".*id=", ""));
	}

	@Test
	public void notesAndTasksAreWrittenReadAndFinished() throws Exception {
		Browser phone = mobileUser();
		int company = create(phone, CustomersTest.unique("跟进公司"), "0", "0");
		assertTrue(phone.get("/m/note/new?customerId=" + company + "&customerName=x&customerType=0").body()
				.contains("/note?operation=new"));
		int note = phone.json("/note?operation=new", "SubjectId", "" + company, "SubjectName", "x", "SubjectType", "0",
				"Remark", "手机记录").getInt("noteId");
		assertTrue(phone.get("/m/customer?id=" + company).body().contains("手机记录"));
		assertTrue(phone.get("/m/note?id=" + note).body().contains("手机记录"));
		assertTrue(phone.get("/m/note/edit?id=" + note).body().contains("手机记录"));

		assertTrue(phone.get("/m/task/new?referenceId=" + company + "&referenceType=1&referenceTitle=x").body()
				.contains("/company/" + company));
		// The responsible user is the signed-in phone user, read from the userId cookie, so the
		// task appears in that user's list.
		int task = phone.json("/task?operation=new", "TaskTitle", "回访", "DueDate", DealsTasksTest.TODAY,
				"ResponsibleUserId", phone.cookies.get("userId"),
				"TaskVisible", "1", "ReferenceId", "" + company, "ReferenceType", "1", "ReferenceUrl", "/company/" + company)
				.getInt("taskId");
		assertTrue(phone.get("/m/tasks").body().contains("回访"));
		assertTrue(phone.get("/m/task?id=" + task).body().contains("回访"));
		assertTrue(phone.get("/m/task/edit?id=" + task).body().contains("回访"));
		// updateType 1 finishes the task, after which it is gone from the mobile task list.
		assertEquals(1, phone.json("/task/" + task + "/update", "updateType", "1").getInt("result"));
		assertTrue(!phone.get("/m/tasks").body().contains("回访"));
	}

	@Test
	public void aCompanysFirstSignInOnThePhoneLoadsItsDefaultWords() throws Exception {
		WebApp app = WebApp.get();
		String userId = CustomersTest.unique("phone");
		new Browser(app).json("/register", "companyName", "手机公司", "userId", userId, "userName", "p", "password", "pw",
				"comfirmPassword", "pw", "email", "p@example.com");
		String word = CustomersTest.unique("常用语");
		// Adds a default word for the new user's company straight into the database, selecting the
		// company through the user row.
		try (Connection c = app.db(); PreparedStatement s = c.prepareStatement("INSERT INTO T_Note_Default_Word"
				+ " (CompanyId, DefaultWord) SELECT CompanyId, ? FROM T_User_Info WHERE UserId = ?")) {
			s.setString(1, word);
			s.setString(2, userId);
			s.executeUpdate();
		}
		// The company's first sign-in happens on the phone.
		assertEquals("/m", new Browser(app).post("/m/doLogin", "userId", userId, "password", "pw").url().getPath());
		Browser web = Browser.signedIn(app, userId, "pw");
		// A company page created afterwards on the web is expected to offer the inserted word.
		assertTrue(web.get("/company/" + CustomersTest.createCompany(web, CustomersTest.unique("手机客户"))).body()
				.contains(word));
	}
}
