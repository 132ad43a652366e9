/*
 * Tests notes, activity, note search, default words and important dates through a signed-in
 * Browser, and checks stored rows with queryInt. addNote and queryInt are shared helpers that the
 * other test classes call as well. Two tests reach past the web layer: one runs
 * ImportantDateThread directly, and one waits for deleted customers' rows to disappear in the
 * background.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;
import com.evberel.thread.ImportantDateThread;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

/** Notes, activity, note search, default words, important dates and the background jobs. */
public class NotesTest {

	/**
	 * Posts a note with a fixed note date; an empty next contact date sets none, and the answer's
	 * noteId is returned.
	 */
	static int addNote(Browser browser, int customerId, String remark, String next) throws Exception {
		return browser.json("/note?operation=new", "SubjectId", "" + customerId, "SubjectName", "客户",
				"SubjectType", "0", "Remark", remark, "NoteDate", "2026-01-05 09:30", "NextContactDate", next)
				.getInt("noteId");
	}

	/** The first column of the first row of sql run with values for its placeholders; -1 for no row. */
	static int queryInt(String sql, Object... values) throws Exception {
		// Placeholders are bound in order, starting at index 1, and each connection, statement and
		// result set is closed on return.
		try (Connection c = WebApp.get().db(); PreparedStatement statement = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
	}

	@Test
	public void notesAreAddedListedUpdatedAndExported() throws Exception {
		Browser admin = Browser.admin();
		int company = CustomersTest.createCompany(admin, CustomersTest.unique("记录公司"));
		assertTrue(admin.get("/company/" + company).body().contains("/note?operation=list"));
		int note = addNote(admin, company, "第一次拜访", "2026-02-01 10:00");
		assertTrue(note > 0);
		// The next contact date is stored with seconds, and the customer's LastNoteId is the new
		// note.
		assertEquals(note, queryInt("SELECT LastNoteId FROM T_Customer_Info WHERE NextContactDate = ?"
				+ " AND CustomerId = ?", "2026-02-01 10:00:00", company));

		JSONArray notes = admin.json("/note?operation=list", "subjectIds", "" + company).getJSONArray("notes");
		assertEquals("第一次拜访", notes.getJSONObject(0).getString("Remark"));
		assertEquals("0", admin.json("/note/" + note + "/update", "UpdateType", "1", "Remark", "改过的记录",
				"NoteDate", "2026-01-06 09:30", "CreateUserId", "admin").getString("error"));
		assertEquals("改过的记录", admin.json("/note?operation=list", "subjectIds", "" + company)
				.getJSONArray("notes").getJSONObject(0).getString("Remark"));

		// The export is an .xls workbook; the second cell of its second row holds the changed
		// remark.
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(admin.get("/note?operation=export&subjectIds=" + company
				+ "&title=x").bodyAsBytes())).getSheetAt(0);
		assertEquals("改过的记录", sheet.getRow(1).getCell(1).getStringCellValue());
	}

	@Test
	public void onlyTheCreatorOrAnAdminChangesOrDeletesANote() throws Exception {
		Browser admin = Browser.admin();
		String otherId = CustomersTest.unique("");
		Browser other = CustomersTest.addUser(otherId, "pw");
		int company = CustomersTest.createCompany(admin, CustomersTest.unique("权限公司"));
		int note = addNote(admin, company, "管理员的记录", "");
		// Another user may neither change (error 1) nor delete (result 0) the admin's note, but
		// may delete their own, and the admin may delete any note.
		assertEquals("1", other.json("/note/" + note + "/update", "UpdateType", "3", "Remark", "x", "CreateUserId", otherId)
				.getString("error"));
		assertEquals(0, other.json("/note/" + note + "/delete").getInt("result"));
		int own = addNote(other, company, "自己的记录", "");
		assertEquals(1, other.json("/note/" + own + "/delete").getInt("result"));
		assertEquals(1, admin.json("/note/" + note + "/delete").getInt("result"));
		assertEquals(0, queryInt("SELECT COUNT(*) FROM T_Note_Info WHERE NoteId IN (?, ?)", note, own));
	}

	@Test
	public void activityPagesTheUsersNotesTenAtATime() throws Exception {
		Browser user = CustomersTest.addUser("" + System.nanoTime() % 10000000, "pw");
		int company = CustomersTest.createCompany(Browser.admin(), CustomersTest.unique("动态公司"));
		for (int i = 0; i < 11; i++) {
			// Eleven notes make two pages of ten.
			addNote(user, company, "动态" + i, "");
		}
		assertTrue(user.get("/activity").body().contains("/activity/list"));
		JSONObject first = user.json("/activity/list");
		assertEquals(11, first.getInt("totalNums"));
		assertEquals(2, first.getInt("totalPages"));
		assertEquals(10, first.getJSONArray("notes").size());
		assertEquals(1, user.json("/activity/list", "Offset", "10", "TotalPages", "2").getJSONArray("notes").size());
		// The admin sees the same eleven notes when asking by the user's id, taken from the
		// CreateUserId of that user's first note.
		assertTrue(Browser.admin().json("/activity/list", "UserId", user.json("/activity/list").getJSONArray("notes")
				.getJSONObject(0).getString("CreateUserId")).getInt("totalNums") == 11);
	}

	@Test
	public void noteSearchFindsMatchingRemarks() throws Exception {
		Browser admin = Browser.admin();
		String word = CustomersTest.unique("独特词");
		addNote(admin, CustomersTest.createCompany(admin, CustomersTest.unique("搜索公司")), "包含" + word + "的记录", "");
		assertTrue(admin.get("/searchnote").body().contains("/searchnote/search"));
		JSONObject found = admin.json("/searchnote/search", "SearchKey", word);
		// The unique word matches only this note, and adding a character to it matches none.
		assertEquals(1, found.getJSONArray("notes").size());
		assertEquals(0, admin.json("/searchnote/search", "SearchKey", word + "无").getJSONArray("notes").size());
	}

	@Test
	public void defaultWordsAreAddedRenamedSortedAndDeleted() throws Exception {
		Browser admin = Browser.admin();
		assertTrue(admin.get("/noteDefaultWord").body().contains("电话沟通"));
		int a = admin.json("/noteDefaultWord?operation=new", "defaultword", "词甲").getInt("defaultWordId");
		int b = admin.json("/noteDefaultWord?operation=new", "defaultword", "词乙").getInt("defaultWordId");
		assertEquals("0", admin.json("/noteDefaultWord/" + a + "/update", "defaultword", "词丙").getString("error"));
		// The order field lists ids as k=b&k=a, which puts 词乙 before the renamed 词丙.
		assertEquals("0", admin.json("/noteDefaultWord?operation=sort", "order", "k=" + b + "&k=" + a).getString("error"));
		String page = admin.get("/noteDefaultWord").body();
		assertTrue(page.indexOf("词乙") < page.indexOf("词丙"));
		assertEquals("0", admin.json("/noteDefaultWord/" + a + "/delete").getString("error"));
		assertTrue(!admin.get("/noteDefaultWord").body().contains("词丙"));
	}

	@Test
	public void importantDatesAreKeptAndTurnIntoTasksAWeekAhead() throws Exception {
		Browser admin = Browser.admin();
		int company = CustomersTest.createCompany(admin, CustomersTest.unique("日期公司"));
		Calendar inAWeek = Calendar.getInstance();
		inAWeek.add(Calendar.DAY_OF_MONTH, 7);
		// Calendar.MONTH starts at 0, hence the + 1; a date seven days from 28 December becomes
		// month 0, sent as 1; year 0 is sent for this date.
		int id = admin.json("/importantDate?operation=new", "CustomerId", "" + company, "ImportantDateType", "成立日",
				"ImportantDateMonth", "" + (inAWeek.get(Calendar.MONTH) + 1), "ImportantDateDay",
				"" + inAWeek.get(Calendar.DAY_OF_MONTH), "ImportantDateYear", "0").getInt("importantDateId");
		// Same day and month but dated next year, so the job is expected to make no task for it.
		int other = admin.json("/importantDate?operation=new", "CustomerId", "" + company, "ImportantDateType", "不到时候",
				"ImportantDateMonth", "" + (inAWeek.get(Calendar.MONTH) + 1), "ImportantDateDay",
				"" + inAWeek.get(Calendar.DAY_OF_MONTH), "ImportantDateYear", "" + (inAWeek.get(Calendar.YEAR) + 1))
				.getInt("importantDateId");
		assertEquals("0", admin.json("/importantDate/" + id + "/update", "ImportantDateType", "周年",
				"ImportantDateMonth", "" + (inAWeek.get(Calendar.MONTH) + 1), "ImportantDateDay",
				"" + inAWeek.get(Calendar.DAY_OF_MONTH), "ImportantDateYear", "0").getString("error"));
		assertEquals(2, admin.json("/importantDate?operation=list", "CustomerId", "" + company)
				.getJSONArray("importantDates").size());

		// Running the job twice still leaves one task, so a second run does not repeat it.
		new ImportantDateThread().run();
		new ImportantDateThread().run();
		// The task title begins with the date's type followed by an opening bracket.
		assertEquals(1, queryInt("SELECT COUNT(*) FROM T_Task_Info WHERE ReferenceUrl = ?"
				+ " AND TaskTitle LIKE ?", "/company/" + company, "周年(%"));
		assertEquals(0, queryInt("SELECT COUNT(*) FROM T_Task_Info WHERE TaskTitle LIKE ?", "不到时候%"));
		assertEquals("0", admin.json("/importantDate/" + other + "/delete").getString("error"));
	}

	@Test
	public void deletedCustomersLoseTheirRowsInTheBackground() throws Exception {
		Browser admin = Browser.admin();
		int company = CustomersTest.createCompany(admin, CustomersTest.unique("后台删除"));
		addNote(admin, company, "要删掉的记录", "");
		assertEquals("0", admin.json("/parties?operation=delete", "CustomerIds", "" + company, "Types", "0")
				.getString("error"));
		// Waits up to 50 checks of 100 ms, about five seconds, for the background job to remove
		// the extra customer rows.
		for (int i = 0; i < 50 && queryInt("SELECT COUNT(*) FROM T_Customer_Ext_Info WHERE CustomerId = ?", company) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, queryInt("SELECT COUNT(*) FROM T_Customer_Ext_Info WHERE CustomerId = ?", company));
		// The customer's notes go too.
		assertEquals(0, queryInt("SELECT COUNT(*) FROM T_Note_Info WHERE SubjectId = ?", company));
	}
}
