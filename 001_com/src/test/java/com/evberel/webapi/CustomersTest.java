/*
 * Integration tests for companies and people: creation, display, editing, deletion and merging.
 * They also cover the parties list with its filters, paging, bulk changes and xls export, plus the
 * customer name lookup and visibility between users of one company and of another. The static
 * helpers createCompany, createPeople, addUser and unique are reused by the other test classes.
 * Several checks read T_Customer_Info directly through NotesTest.queryInt to confirm what a
 * request stored or left unchanged.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;

import java.io.ByteArrayInputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.jsoup.Connection.Response;
import org.jsoup.nodes.Document;
import org.junit.Test;

/** Companies, people, the parties list and the customer name lookup. */
public class CustomersTest {

	/** Creates a company with a phone and an email, answers its id. */
	static int createCompany(Browser browser, String name) throws Exception {
		// phoneId and emailId 0 add new entries. The email domain uses the name's hash code, so
		// companies with different names usually get different addresses.
		Response r = browser.post("/company?operation=new", "companyName", name, "visible", "1",
				"phone", "010-1234", "phoneType", "工作", "phoneId", "0", "email", "a@" + name.hashCode() + ".cn",
				"emailType", "工作", "emailId", "0");
		// The id is read from the page the post ends on, e.g. /company/42 gives 42, so the server
		// has to redirect to the new company.
		return Integer.parseInt(r.url().getPath().replace("/company/", ""));
	}

	static int createPeople(Browser browser, String name, String companyName) throws Exception {
		Response r = browser.post("/people?operation=new", "peopleName", name, "peopleTitle", "经理",
				"companyName", companyName, "visible", "1", "phone", "13800000000", "phoneType", "手机");
		// Same as createCompany: the redirect path /people/<id> yields the new person's id.
		return Integer.parseInt(r.url().getPath().replace("/people/", ""));
	}

	/** The admin adds a user of the admin's company (UsersTest.addUser); answers a browser signed in as that user. */
	static Browser addUser(String userId, String password) throws Exception {
		// Passes the password twice, then an empty string and an empty byte array, to
		// UsersTest.addUser. It then signs in as the new user.
		UsersTest.addUser(Browser.admin(), userId, password, password, "", new byte[0]);
		return Browser.signedIn(WebApp.get(), userId, password);
	}

	static String unique(String prefix) {
		// The suffix is System.nanoTime() modulo 1,000,000, so repeated runs against one database
		// rarely reuse a name; two calls can still get the same suffix.
		return prefix + System.nanoTime() % 1000000;
	}

	@Test
	public void companyIsCreatedShownEditedAndItsFormsOpen() throws Exception {
		Browser admin = Browser.admin();
		assertTrue(admin.get("/company/new").body().contains("companyName"));
		String name = unique("北京测试公司");
		int id = createCompany(admin, name);
		String page = admin.get("/company/" + id).body();
		assertTrue(page.contains(name) && page.contains("010-1234"));
		assertTrue(admin.get("/company/" + id + "/edit").body().contains("value=\"010-1234\""));

		admin.post("/company/" + id + "/update", "companyName", name + "改", "visible", "1", "hasModifyRight", "1",
				"phone", "010-9999", "phoneType", "工作", "phoneId", "0");
		page = admin.get("/company/" + id).body();
		// phoneId 0 in the update adds a phone instead of replacing one, so the page shows both
		// the old and the new number.
		assertTrue(page.contains(name + "改") && page.contains("010-9999") && page.contains("010-1234"));

		// checkCompanyName answers result 1 for a name that already exists.
		assertEquals("1", admin.json("/company/checkCompanyName", "companyName", name + "改").getString("result"));
		assertTrue(admin.get("/company/" + id + "/people/new").body().contains(name + "改"));
		// A blank name is refused and the browser is sent back to the new-company form.
		assertEquals("/company/new", admin.post("/company?operation=new", "companyName", " ").url().getPath());
		// Posting a name that already exists leads to that company's page, not to a second
		// company.
		assertEquals(id + "", admin.post("/company?operation=new", "companyName", name + "改").url().getPath()
				.replace("/company/", ""));
	}

	@Test
	public void personIsCreatedForACompanyShownAndEdited() throws Exception {
		Browser admin = Browser.admin();
		String company = unique("人员公司");
		int companyId = createCompany(admin, company);
		// Without a company in the path, the new-person form leaves companyName empty.
		assertEquals("", admin.get("/people/new").parse().select("input[name=companyName]").first().val());
		int id = createPeople(admin, "王五", company);
		String page = admin.get("/people/" + id).body();
		assertTrue(page.contains("王五") && page.contains("13800000000") && page.contains("/company/" + companyId));
		assertTrue(admin.get("/company/" + companyId).body().contains("王五"));
		assertTrue(admin.get("/people/" + id + "/edit").body().contains("13800000000"));
		admin.post("/people/" + id + "/update", "peopleName", "王五六", "companyName", company, "oldCompanyId",
				"" + companyId, "visible", "1", "hasModifyRight", "1");
		assertTrue(admin.get("/people/" + id).body().contains("王五六"));
		int alone = createPeople(admin, "孙八", "");
		// oldCompanyId -1 marks a person with no company; once updated, ParentCustomerId points to
		// the named company.
		admin.post("/people/" + alone + "/update", "peopleName", "孙八", "companyName", company, "oldCompanyId", "-1",
				"visible", "1");
		assertEquals(companyId, NotesTest.queryInt("SELECT ParentCustomerId FROM T_Customer_Info WHERE CustomerId = ?", alone));
		// Redirects are not followed here so the Location header can be read: with an outside
		// returnUrl it still points to /people/.
		Response outside = admin.execute(admin.connect("/people?operation=new").data("peopleName", "周九", "visible", "1",
				"returnUrl", "http://example.com/").followRedirects(false));
		assertTrue(outside.header("Location").contains("/people/"));
		// An empty person name returns to the new-person form.
		assertEquals("/people/new", admin.post("/people?operation=new", "peopleName", "").url().getPath());
	}

	@Test
	public void partiesListFiltersPagesAndChangesInBulk() throws Exception {
		Browser admin = Browser.admin();
		String prefix = unique("批量");
		int a = createCompany(admin, prefix + "甲");
		int b = createCompany(admin, prefix + "乙");
		assertTrue(admin.get("/parties").body().contains("/parties/search"));

		JSONObject list = admin.json("/parties/search", "CustomerType", "0", "PageSize", "1", "company_name_like", prefix);
		// Only checks that a filtered search answers with a count.
		assertTrue(list.getInt("totalNums") >= 0);
		String ids = a + "," + b;
		int category = Browser.admin().json("/customercategory?operation=new", "categoryName", prefix, "categoryType", "1")
				.getInt("categoryId");
		// Types gives one entry per id in CustomerIds, so two companies need "0,0".
		assertEquals("0", admin.json("/parties?operation=changeCategory", "CategoryId", "" + category,
				"CustomerIds", ids, "Types", "0,0").getString("error"));
		JSONObject byCategory = admin.json("/parties/search", "CustomerType", "0", "CategoryIds", "" + category, "PageSize", "1");
		// With PageSize 1, two matches give totalNums 2 and totalPages 2 with one row per page;
		// Offset 1 below fetches the second row.
		assertEquals(2, byCategory.getInt("totalNums"));
		assertEquals(2, byCategory.getInt("totalPages"));
		assertEquals(1, byCategory.getJSONArray("customers").size());
		assertEquals(1, admin.json("/parties/search", "CustomerType", "0", "CategoryIds", "" + category, "PageSize", "1",
				"Offset", "1", "TotalPages", "2").getJSONArray("customers").size());

		// Visibility 4 with ChangePermissionsId admin is applied to both ids, and a search with
		// the same Visible and PermissionsId then finds both.
		assertEquals("0", admin.json("/parties?operation=changeVisibility", "ChangeVisible", "4",
				"ChangePermissionsId", "admin", "CustomerIds", ids, "Types", "0,0").getString("error"));
		assertEquals(2, admin.json("/parties/search", "CustomerType", "0", "CategoryIds", "" + category,
				"Visible", "4", "PermissionsId", "admin").getInt("totalNums"));
		assertEquals("0", admin.json("/parties?operation=changeNextContactDate", "nextContactDate", "2030-01-02 10:00",
				"CustomerIds", ids, "Types", "0,0").getString("error"));
		// The date is sent without seconds and stored with :00 added.
		assertEquals(2, NotesTest.queryInt("SELECT COUNT(*) FROM T_Customer_Info WHERE NextContactDate = ?"
				+ " AND CustomerId IN (?, ?)", "2030-01-02 10:00:00", a, b));
	}

	@Test
	public void partiesFilterFormNarrowsTheListAndBulkChangesAndExportFollowIt() throws Exception {
		Browser admin = Browser.admin();
		String name = unique("筛选");
		// Creates a custom field; its fieldId names the company form input customerField_<id> used
		// just below.
		int field = admin.json("/customerfield?operation=new", "field", name, "fieldType", "0", "valueType", "3",
				"initValue", "").getInt("fieldId");
		int a = Integer.parseInt(admin.post("/company?operation=new", "companyName", name + "甲", "visible", "1", "phone",
				name, "phoneType", "工作", "customerField_" + field, "7").url().getPath().replace("/company/", ""));
		createCompany(admin, name + "乙");
		// nextDate in the URL fills the next-contact filter input with that date.
		Document page = admin.get("/parties?nextDate=" + DealsTasksTest.TODAY).parse();
		assertEquals(DealsTasksTest.TODAY, page.select("[name=nextContactDate_0_x]").val());
		// The custom field's filter input is found by name prefix because its suffix is not known
		// beforehand.
		String custom = page.select("[name^=customerField" + field + "_]").attr("name");
		String today = DealsTasksTest.TODAY + "~" + DealsTasksTest.TODAY;
		// Each case is a filter input, its value and the expected count, always combined with
		// all_0_x = name so only the two new companies can match. For example, name_0_x with the 甲
		// name gives 1, createDate up to yesterday gives 0, and the custom field equal to 7 gives
		// 1.
		String[][] cases = {{"all_0_x", name, "2"}, {"name_0_x", name + "甲", "1"}, {"phone_0_x", name, "1"},
				{"createDate_0_x", today, "2"}, {"createDate_0_x", "~" + DealsTasksTest.day(-1), "0"}, {custom, "7", "1"}};
		for (String[] c : cases) {
			// Each filter input must appear exactly once in the form.
			assertTrue(c[0], page.select("[name=" + c[0] + "]").size() == 1);
			assertEquals(c[0], Integer.parseInt(c[2]), admin.json("/parties/search", "CustomerType", "0",
					"all_0_x", name, c[0], c[1]).getInt("totalNums"));
		}

		int category = admin.json("/customercategory?operation=new", "categoryName", name, "categoryType", "1")
				.getInt("categoryId");
		// selectAll=1 applies the change to every customer matching the filters sent (here the
		// custom field equal to 7), so only company a gets the category.
		admin.json("/parties?operation=changeCategory", "CategoryId", "" + category, "selectAll", "1", "CustomerType", "0",
				custom, "7");
		JSONArray changed = admin.json("/parties/search", "CategoryIds", "" + category).getJSONArray("customers");
		assertEquals(1, changed.size());
		assertEquals(a, changed.getJSONObject(0).getInt("CustomerId"));
		// Export takes its filters from the URL-encoded party_filters cookie. Filtering on the 乙
		// name leaves a header plus one row, so getLastRowNum is 1.
		admin.cookies.put("party_filters", java.net.URLEncoder.encode("CustomerType=0&name_0_x=" + name + "乙", "UTF-8"));
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(admin.get("/parties/export").bodyAsBytes())).getSheetAt(0);
		assertEquals(1, sheet.getLastRowNum());
		assertEquals(name + "乙", sheet.getRow(1).getCell(1).getStringCellValue());
	}

	@Test
	public void exportWritesTheFilteredListToXls() throws Exception {
		Browser admin = Browser.admin();
		String name = unique("导出公司");
		createCompany(admin, name);
		admin.cookies.put("party_filters", java.net.URLEncoder.encode("CustomerType=0&Visible=1", "UTF-8"));
		Response r = admin.get("/parties/export");
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(r.bodyAsBytes())).getSheetAt(0);
		boolean found = false;
		// Row 0 is the header; column 1 holds the name and column 5 the phone.
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			if (name.equals(sheet.getRow(i).getCell(1).getStringCellValue())) {
				found = sheet.getRow(i).getCell(5).getStringCellValue().equals("010-1234");
			}
		}
		assertTrue(found);
	}

	@Test
	public void deleteGoesThroughConfirmDestroy() throws Exception {
		Browser admin = Browser.admin();
		String name = unique("删除公司");
		int id = createCompany(admin, name);
		String confirm = admin.get("/company/" + id + "/confirm_destroy").body();
		assertTrue(confirm.contains(name) && confirm.contains("/company/" + id + "/delete"));
		// Deleting ends on /parties, and the deleted company's page then shows the error text.
		assertEquals("/parties", admin.post("/company/" + id + "/delete").url().getPath());
		assertTrue(admin.get("/company/" + id).body().contains("出错了"));
	}

	@Test
	public void mergeMovesPeopleToTheKeptCompany() throws Exception {
		Browser admin = Browser.admin();
		String name = unique("合并公司");
		int old = createCompany(admin, name + "旧");
		int kept = createCompany(admin, name + "新");
		int person = createPeople(admin, "赵六", name + "旧");
		assertTrue(admin.get("/company/" + old + "/duplicates").body().contains(name + "旧"));
		// Merging posts to /duplicates/<kept> and ends on the kept company's page, which now lists
		// the moved person.
		Response r = admin.post("/company/" + old + "/duplicates/" + kept, "oldName", name + "旧");
		assertEquals("/company/" + kept, r.url().getPath());
		assertTrue(r.body().contains("/people/" + person));
		assertEquals(kept, NotesTest.queryInt("SELECT ParentCustomerId FROM T_Customer_Info WHERE CustomerId = ?", person));
	}

	@Test
	public void customerNameLookupListsMatches() throws Exception {
		Browser admin = Browser.admin();
		String name = unique("查找公司");
		int id = createCompany(admin, name);
		// The lookup answers a bare JSON array, trimmed before parsing.
		JSONArray names = JSONArray.fromObject(admin.post("/customerName?operation=list", "term", name).body().trim());
		assertEquals(1, names.size());
		assertEquals(id, names.getJSONObject(0).getInt("id"));
		JSONArray companies = JSONArray.fromObject(admin.post("/parties?operation=list", "term", name).body().trim());
		assertEquals(name, companies.getJSONObject(0).getString("label"));
	}

	@Test
	public void privateCustomersAreHiddenFromOtherUsersUnlessShared() throws Exception {
		Browser admin = Browser.admin();
		String user = "" + System.nanoTime() % 100000000;
		Browser staff = addUser(user, "pw");
		String name = unique("私有公司");
		// Visible 4 with permissionsId admin makes the company private to admin, so the staff user
		// gets the no-permission page.
		int id = Integer.parseInt(admin.post("/company?operation=new", "companyName", name, "visible", "4",
				"permissionsId", "admin").url().getPath().replace("/company/", ""));
		assertTrue(staff.get("/company/" + id).body().contains("没有权限"));
		// Sharing lets the staff user open the company and find it through the Visible 6 search
		// with their own id.
		assertEquals("0", admin.json("/parties?operation=addShare", "ShareIds", user, "CustomerIds", "" + id)
				.getString("error"));
		assertTrue(staff.get("/company/" + id).body().contains(name));
		assertEquals(1, staff.json("/parties/search", "Visible", "6", "PermissionsId", user, "CustomerType", "0")
				.getInt("totalNums"));
		assertFalse(staff.get("/company/" + id + "/edit").body().contains("出错了"));

		// the shared user has no modify right: the stored visibility stays, whatever the form sends
		staff.post("/company/" + id + "/update", "companyName", name, "visible", "1", "hasModifyRight", "1");
		assertEquals(4, NotesTest.queryInt("SELECT Visible FROM T_Customer_Info WHERE CustomerId = ?", id));
		int person = Integer.parseInt(admin.post("/people?operation=new", "peopleName", name, "visible", "4",
				"permissionsId", "admin").url().getPath().replace("/people/", ""));
		admin.json("/parties?operation=addShare", "ShareIds", user, "CustomerIds", "" + person);
		staff.post("/people/" + person + "/update", "peopleName", name, "oldCompanyId", "-1", "visible", "1",
				"hasModifyRight", "1");
		assertEquals(4, NotesTest.queryInt("SELECT Visible FROM T_Customer_Info WHERE CustomerId = ?", person));
		// Sharing one company does not open admin's private list to the staff user.
		assertEquals(0, staff.json("/parties/search", "Visible", "4", "PermissionsId", "admin", "CustomerType", "0")
				.getInt("totalNums"));
	}

	@Test
	public void anotherCompanysUserNeitherSeesNorChangesThisCompanysCustomers() throws Exception {
		WebApp app = WebApp.get();
		Browser admin = Browser.admin();
		String name = unique("本公司客户");
		int a = createCompany(admin, name + "甲");
		int b = createCompany(admin, name + "乙");
		int person = createPeople(admin, "钱七", name + "甲");
		NotesTest.addNote(admin, a, "本公司的记录", "");
		int deal = DealsTasksTest.addDeal(admin, a, name, "100");
		admin.json("/note?operation=new", "SubjectId", "" + deal, "SubjectType", "2", "DealId", "" + deal, "Remark", "商机记录");
		// Sharing b with admin creates exactly one permission row, which the other company's
		// removeShare must not delete.
		admin.json("/parties?operation=addShare", "ShareIds", "admin", "CustomerIds", "" + b);

		String userId = unique("外");
		// Registering creates a separate company with its own user, who must see none of this
		// company's data.
		new Browser(app).json("/register", "companyName", unique("外公司"), "userId", userId, "userName", "外",
				"password", "pw", "comfirmPassword", "pw", "email", "o@example.com");
		Browser other = Browser.signedIn(app, userId, "pw");
		assertTrue(other.get("/company/" + a).body().contains("没有权限"));
		// Each read across companies (people, deals, notes, note export) comes back empty; the
		// export sheet holds only its header row.
		assertEquals(0, other.json("/parties?operation=peoples", "companyIds", "" + a).getJSONArray("peoples").size());
		assertEquals(0, other.json("/deals/search", "customerIds", "" + a).getJSONArray("deals").size());
		assertEquals(0, other.json("/note?operation=list", "subjectIds", "" + a).getJSONArray("notes").size());
		assertEquals(0, other.json("/note?operation=list", "dealId", "" + deal).getJSONArray("notes").size());
		assertEquals(0, new HSSFWorkbook(new ByteArrayInputStream(other.get("/note?operation=export&subjectIds=" + a
				+ "&title=x").bodyAsBytes())).getSheetAt(0).getLastRowNum());
		assertTrue(other.get("/deals/" + deal + "/edit").body().contains("出错了"));
		assertTrue(other.get("/deals/" + deal + "/background/edit").body().contains("出错了"));
		// Both the form update and the JSON update are refused (the JSON one with error 1). The
		// query below confirms that the name, note, status and customer name all kept their
		// values.
		other.post("/deals/" + deal + "/update", "customerId", "" + a, "customerName", "外改", "customerType", "0",
				"dealName", "外改", "price", "1", "commission", "1", "responsibleUserId", userId);
		assertEquals("1", other.json("/deals/" + deal + "/update", "DealStatus", "2", "DealName", "外改").getString("error"));
		other.post("/deals/" + deal + "/background/edit?operation=update", "background", "外改");
		assertEquals(0, NotesTest.queryInt("SELECT COUNT(*) FROM T_Deal_Info AS A JOIN T_Customer_Deal_Info AS B ON"
				+ " A.DealId = B.DealId WHERE A.DealId = ? AND (A.Name = ? OR A.Note = ? OR A.DealStatus = 2"
				+ " OR B.CustomerName = ?)", deal, "外改", "外改", "外改"));
		other.json("/parties?operation=removeShare", "CustomerIds", "" + b);
		assertEquals(1, NotesTest.queryInt("SELECT COUNT(*) FROM T_Customer_Permissions_Info WHERE CustomerId = ?", b));
		// A merge attempt from the other company leaves the person under company a.
		other.post("/company/" + a + "/duplicates/" + b, "oldName", name);
		assertEquals(a, NotesTest.queryInt("SELECT ParentCustomerId FROM T_Customer_Info WHERE CustomerId = ?", person));
	}

	@Test
	public void newCompanyOverTheUsersLimitShowsTheLimitPage() throws Exception {
		WebApp app = WebApp.get();
		String userId = "lim" + System.nanoTime() % 100000;
		new Browser(app).json("/register", "companyName", "限额公司", "userId", userId, "userName", "限",
				"password", "pw", "comfirmPassword", "pw", "email", "l@x.cn");
		Browser user = Browser.signedIn(app, userId, "pw");
		// The limit of one customer still lets the form open once; after one private company is
		// created, the form shows the over-limit page.
		assertEquals("0", Browser.admin().json("/users/changeMaxCompanyNum", "userIds", userId, "maxCompanyNum", "1")
				.getString("error"));
		assertTrue(user.get("/company/new").body().contains("companyName"));
		user.post("/company?operation=new", "companyName", unique("限额"), "visible", "4", "permissionsId", userId);
		assertTrue(user.get("/company/new").body().contains("超过客户数量上限"));
	}
}
