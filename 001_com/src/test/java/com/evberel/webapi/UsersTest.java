/*
 * Checks user and group administration and each user's own profile pages through an admin Browser
 * and plain user Browsers. addUser sends the multipart form that creates a user, optionally with
 * an avatar. Results are confirmed through the pages, through /users/checkUserId (answers "1" for
 * an id not in use, "0" once taken), through files under webappDir and through direct queries.
 * Each test makes its own ids with CustomersTest.unique, so tests do not depend on each other's
 * data.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.jsoup.Connection;
import org.junit.Test;

/** Users, groups and each user's profile. */
public class UsersTest {
	/**
	 * Image content for every avatar upload that is expected to succeed.
	 */
	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

	/**
	 * An empty file name with empty bytes sends an image part with no content, which is how
	 * callers add a user without an avatar.
	 */
	static Connection.Response addUser(Browser admin, String userId, String password, String confirm, String file,
			byte[] image) throws Exception {
		return admin.execute(admin.connect("/users/add").data("identity_name", "新人" + userId,
				"identity_userId", userId, "identity_password", password, "identity_password_confirmation", confirm,
				"identity_email", "n@example.com", "groupId", "0").data("image", file, new ByteArrayInputStream(image)));
	}

	@Test
	public void adminAddsUsersWithAvatarAndIsRefusedBadInput() throws Exception {
		Browser admin = Browser.admin();
		assertTrue(admin.get("/users").body().contains("/users/new"));
		assertTrue(admin.get("/users/new").body().contains("identity_userId"));
		String id = CustomersTest.unique("");
		assertEquals("1", admin.json("/users/checkUserId", "userId", id).getString("result"));
		addUser(admin, id, "pw", "pw", "me.png", PNG);
		assertEquals("0", admin.json("/users/checkUserId", "userId", id).getString("result"));
		// The avatar is saved under the user id with the upload's .png extension.
		assertTrue(new File(WebApp.get().webappDir, "images/upload/identity/" + id + ".png").isFile());
		assertTrue(admin.get("/users").body().contains(id));
		// Signing in proves the account was created with the given password.
		Browser.signedIn(WebApp.get(), id, "pw");

		// Each of the next three adds is expected to show the error page: a prefixed id,
		// mismatched passwords, and a .png name whose bytes are plain text.
		assertTrue(addUser(admin, "abc" + id, "pw", "pw", "", new byte[0]).body().contains("出错了"));
		assertTrue(addUser(admin, id + "1", "pw", "other", "", new byte[0]).body().contains("出错了"));
		assertTrue(addUser(admin, id + "2", "pw", "pw", "fake.png", "text".getBytes()).body().contains("出错了"));
		// The id from the mismatched-password attempt is still free, so the refused add created
		// nothing.
		assertEquals("1", admin.json("/users/checkUserId", "userId", id + "1").getString("result"));
	}

	@Test
	public void groupsAndUserChangesFollowTheCompanyCache() throws Exception {
		Browser admin = Browser.admin();
		String id = CustomersTest.unique("");
		addUser(admin, id, "pw", "pw", "", new byte[0]);
		assertTrue(admin.get("/groups").body().contains("/groups/new"));
		assertTrue(admin.get("/groups/new").body().contains("groupName"));
		String groupName = CustomersTest.unique("销售组");
		admin.post("/groups/add", "groupName", groupName);
		// The group link's href ends in "=id"; the greedy ".*=" strips everything up to the last
		// "=", leaving the group id.
		String groupId = admin.get("/groups").parse().select("a:contains(" + groupName + ")").attr("href").replaceAll(".*=", "");
		assertTrue(admin.get("/users/" + id + "/modifyGroup?groupId=0").body().contains("identity_group"));
		admin.post("/users/" + id + "/update", "updateType", "group", "identity_group", groupId, "identity_isGroupAdmin", "1");
		assertTrue(admin.get("/users?groupId=" + groupId).body().contains(id));
		assertTrue(admin.get("/groups/" + groupId + "/edit").body().contains(groupName));
		admin.post("/groups/" + groupId + "/update", "groupName", groupName + "改");
		assertTrue(admin.get("/groups").body().contains(groupName + "改"));
		admin.get("/groups/" + groupId + "/delete");
		assertFalse(admin.get("/groups").body().contains(groupName));
		// Deleting the group is expected to clear both the member's group and group-admin flag,
		// checked here as a zero sum.
		assertEquals(0, NotesTest.queryInt("SELECT GroupId + IsGroupAdmin FROM T_User_Info WHERE UserId = ?", id));
		assertFalse(admin.get("/users").body().contains("（组长）</td><td>" + id));
	}

	@Test
	public void passwordResetRightsLimitsHandOverAndDelete() throws Exception {
		Browser admin = Browser.admin();
		String a = CustomersTest.unique(""), b = CustomersTest.unique("") + "7";
		addUser(admin, a, "pw", "pw", "", new byte[0]);
		addUser(admin, b, "pw", "pw", "", new byte[0]);
		assertTrue(admin.get("/users/" + a + "/resetpassword?groupId=0").body().contains("identity_password"));
		// Mismatched passwords send the admin back to the reset page instead of saving.
		assertTrue(admin.post("/users/" + a + "/update", "updateType", "password", "identity_password", "x",
				"identity_password_confirmation", "y").url().getPath().endsWith("/resetpassword"));
		admin.post("/users/" + a + "/update", "updateType", "password", "identity_password", "neu",
				"identity_password_confirmation", "neu", "groupId", "0");
		Browser userA = Browser.signedIn(WebApp.get(), a, "neu");

		// The new user is not yet an admin, so deleting a company the admin created must show the
		// error page.
		assertTrue(userA.get("/company/" + CustomersTest.createCompany(admin, CustomersTest.unique("权限")) + "/confirm_destroy")
				.body().contains("出错了"));
		assertEquals("0", admin.json("/users/" + a + "/update", "operationFlag", "1,1").getString("error"));
		assertEquals("0", admin.json("/users/" + a + "/update", "isAdmin", "1").getString("error"));
		assertEquals(1, NotesTest.queryInt("SELECT IsAdmin FROM T_User_Info WHERE UserId = ?", a));
		// Several users are passed in one field, separated by ";", and each gets a FieldType 2
		// row; b is checked here.
		assertEquals("0", admin.json("/users/changeMaxCompanyNum", "userIds", a + ";" + b, "maxCompanyNum", "50").getString("error"));
		assertEquals(50, NotesTest.queryInt("SELECT FieldValue FROM T_User_Ext_Info WHERE FieldType = 2 AND UserId = ?", b));

		// Creating a company redirects to /company/<id>, so the path holds the new company's id.
		int owned = Integer.parseInt(userA.post("/company?operation=new", "companyName", CustomersTest.unique("移交"),
				"visible", "4", "permissionsId", a).url().getPath().replace("/company/", ""));
		assertEquals("0", admin.json("/users/changeUserOwner", "oldOwner", a, "newOwner", b).getString("error"));
		// After the hand-over, b must own the company that a created.
		assertEquals(1, NotesTest.queryInt("SELECT COUNT(*) FROM T_Customer_Info WHERE PermissionsId = ?"
				+ " AND CustomerId = ?", b, owned));
		assertEquals("0", admin.json("/users/" + a + "/delete").getString("error"));
		// Deleting the user frees the id again.
		assertEquals("1", admin.json("/users/checkUserId", "userId", a).getString("result"));
	}

	@Test
	public void usersEditOnlyTheirOwnProfile() throws Exception {
		String id = CustomersTest.unique("");
		Browser admin = Browser.admin();
		addUser(admin, id, "pw", "pw", "", new byte[0]);
		Browser user = Browser.signedIn(WebApp.get(), id, "pw");
		assertTrue(user.get("/users/" + id + "/edit").body().contains("emailsetting"));
		// A user may open only their own edit pages; the admin's, under /users or /identity, must
		// show the error page.
		assertTrue(user.get("/users/admin/edit").body().contains("出错了"));
		assertTrue(user.get("/identity/admin/edit").body().contains("出错了"));
		assertTrue(user.get("/identity/" + id + "/edit").body().contains("identity_name"));
		// Empty password fields leave the password as it is, while the name and the avatar are
		// still saved.
		user.execute(user.connect("/identity/" + id + "/update").data("identity_name", "改名字",
				"identity_email", "x@example.com", "identity_password", "", "identity_password_confirmation", "")
				.data("image", "a.png", new ByteArrayInputStream(PNG)));
		assertTrue(user.get("/home").body().contains("改名字"));
		assertTrue(new File(WebApp.get().webappDir, "images/upload/identity/" + id + ".png").isFile());
		// Mismatched passwords redirect to the user's edit page, and the whole update, name
		// included, is dropped, as checked next.
		assertEquals("/users/" + id + "/edit", user.execute(user.connect("/identity/" + id + "/update").data("identity_name",
				"又改名字", "identity_password", "a", "identity_password_confirmation", "b")
				.data("image", "", new ByteArrayInputStream(new byte[0]))).url().getPath());
		assertTrue(user.get("/home").body().contains("改名字") && !user.get("/home").body().contains("又改名字"));
		assertEquals("0", user.json("/users/" + id + "/extInfo", "pageNum", "20").getString("error"));
		// The page size is kept as the FieldType 1 extension value.
		assertEquals(20, NotesTest.queryInt("SELECT FieldValue FROM T_User_Ext_Info WHERE FieldType = 1 AND UserId = ?", id));
	}
}
