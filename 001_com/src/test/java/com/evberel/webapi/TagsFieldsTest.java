/*
 * Runs, as the admin, the create, list, rename, sort and delete cycles for tags, customer
 * categories and custom customer fields, and shows how tags are attached to customers and removed
 * from them. Names come from CustomersTest.unique with a readable prefix, and customers are made
 * with CustomersTest.createCompany. Results are read back from JSON answers of the same endpoints,
 * from customer searches, and from rendered pages through contains checks.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;

import net.sf.json.JSONObject;

import org.junit.Test;

/** Tags, customer tags, customer categories and custom fields. */
public class TagsFieldsTest {

	@Test
	public void tagsAreAddedListedRenamedAndDeleted() throws Exception {
		Browser admin = Browser.admin();
		String name = CustomersTest.unique("标签");
		// Creation takes the field TagName while update takes tagName; the JSON answer carries the
		// new tagId used by the later calls.
		int tag = admin.json("/tag?operation=new", "TagName", name).getInt("tagId");
		assertTrue(admin.get("/tag").body().contains(name));
		assertTrue(admin.json("/tag?operation=list").getJSONArray("tags").toString().contains(name));
		assertEquals("0", admin.json("/tag/" + tag + "/update", "tagName", name + "改").getString("error"));
		assertTrue(admin.get("/tag").body().contains(name + "改"));
		assertEquals("0", admin.json("/tag/" + tag + "/delete").getString("error"));
		// Because the renamed value starts with name, this single contains check shows that the
		// renamed tag has also gone from the page.
		assertFalse(admin.get("/tag").body().contains(name));
	}

	@Test
	public void customersAreTaggedOneManyOrByFilterAndUntagged() throws Exception {
		Browser admin = Browser.admin();
		String prefix = CustomersTest.unique("打标");
		int a = CustomersTest.createCompany(admin, prefix + "甲");
		int b = CustomersTest.createCompany(admin, prefix + "乙");
		int c = CustomersTest.createCompany(admin, prefix + "丙");
		int tag = admin.json("/tag?operation=new", "TagName", prefix).getInt("tagId");
		int other = admin.json("/tag?operation=new", "TagName", prefix + "二").getInt("tagId");

		// A single customer is tagged by CustomerId, after which its company page offers untag
		// with this tag's id.
		assertEquals("0", admin.json("/customerTag?operation=new", "TagId", "" + tag, "CustomerId", "" + a).getString("error"));
		assertTrue(admin.get("/company/" + a).body().contains("untag(" + tag + ")"));
		// Type "1" with a comma list in CustomerIds tags several customers in one call, here b and
		// c.
		assertEquals("0", admin.json("/customerTag?operation=new", "TagId", "" + tag, "Type", "1",
				"CustomerIds", b + "," + c).getString("error"));
		// A new tag now sits on a, b and c, so the search filtered by it counts 3.
		assertEquals(3, admin.json("/parties/search", "CustomerType", "0", "TagIds", "" + tag).getInt("totalNums"));

		int category = admin.json("/customercategory?operation=new", "categoryName", prefix, "categoryType", "1").getInt("categoryId");
		// Types pairs one "0" with each of the two ids; after the move, selectAll with CategoryIds
		// tags every type-0 customer of that category with the second tag.
		admin.json("/parties?operation=changeCategory", "CategoryId", "" + category, "CustomerIds", a + "," + b, "Types", "0,0");
		assertEquals("0", admin.json("/customerTag?operation=new", "TagId", "" + other, "selectAll", "1",
				"CustomerType", "0", "CategoryIds", "" + category).getString("error"));
		// Filtering by both tags gives 2 and not 3: only a and b carry both tags, while c has just
		// the first. The search therefore needs every listed tag.
		assertEquals(2, admin.json("/parties/search", "CustomerType", "0", "TagIds", tag + "," + other).getInt("totalNums"));

		// Untagging a drops the first tag's count from 3 to 2, and removing the same pair a second
		// time is refused with error "1".
		assertEquals("0", admin.json("/customerTag/" + tag + "/delete", "CustomerId", "" + a).getString("error"));
		assertEquals(2, admin.json("/parties/search", "CustomerType", "0", "TagIds", "" + tag).getInt("totalNums"));
		assertEquals("1", admin.json("/customerTag/" + tag + "/delete", "CustomerId", "" + a).getString("error"));
		// Deleting the tag itself also removes it from b's page, with no separate untag call.
		admin.json("/tag/" + tag + "/delete");
		assertFalse(admin.get("/company/" + b).body().contains("untag(" + tag + ")"));
	}

	@Test
	public void customerCategoriesAreKeptAndShownOnTheCompany() throws Exception {
		Browser admin = Browser.admin();
		String name = CustomersTest.unique("类别");
		// The type-1 list already holds a seeded category before any are added here.
		assertTrue(admin.get("/customercategory?categoryType=1").body().contains("潜在客户"));
		int a = admin.json("/customercategory?operation=new", "categoryName", name, "categoryType", "1").getInt("categoryId");
		int b = admin.json("/customercategory?operation=new", "categoryName", name + "二", "categoryType", "1").getInt("categoryId");
		assertEquals("0", admin.json("/customercategory/" + a + "/update", "categoryName", name, "color", "#00ff00").getString("error"));
		// The order is sent as one k=id list, here b before a; after sorting, the page must show
		// the second name ahead of the first.
		assertEquals("0", admin.json("/customercategory?operation=sort", "order", "k=" + b + "&k=" + a).getString("error"));
		String page = admin.get("/customercategory?categoryType=1").body();
		// The name followed by a quote matches only the first category's rendered name, since the
		// second one continues with 二 before its closing quote.
		assertTrue(page.contains("#00ff00") && page.indexOf(name + "二") < page.indexOf(name + "\""));

		// Creating a company redirects to /company/<id>, and the id is read from that final path.
		int company = Integer.parseInt(admin.post("/company?operation=new", "companyName", name + "公司", "visible", "1",
				"categoryId", "" + a).url().getPath().replace("/company/", ""));
		assertTrue(admin.get("/company/" + company).body().contains("客户分类：" + name));
		assertEquals("0", admin.json("/customercategory/" + a + "/delete").getString("error"));
		assertFalse(admin.get("/customercategory?categoryType=1").body().contains(name + "\""));
		// After the category is deleted, the company page no longer shows it as the company's
		// category.
		assertFalse(admin.get("/company/" + company).body().contains("客户分类：" + name));
	}

	@Test
	public void customFieldsOfEachTypeAreFilledShownAndRemoved() throws Exception {
		Browser admin = Browser.admin();
		String name = CustomersTest.unique("字段");
		int[] ids = new int[4];
		for (int t = 0; t < 4; t++) {
			// valueType runs from 0 to 3, one field per type; only type 1 is given an initValue, a
			// comma list of choices.
			ids[t] = admin.json("/customerfield?operation=new", "field", name + t, "fieldType", "1", "valueType", "" + t,
					"initValue", t == 1 ? "大,小" : "").getInt("fieldId");
			// Every new field id must be greater than 6.
			assertTrue(ids[t] > 6);
		}
		assertEquals("0", admin.json("/customerfield/" + ids[0] + "/update", "field", name + "改", "fieldType", "1",
				"valueType", "0", "initValue", "").getString("error"));
		assertTrue(admin.get("/customerfield").body().contains(name + "改"));
		// The new-company form must render an input named customerField_<id> for the choice field.
		assertTrue(admin.get("/company/new").body().contains("customerField_" + ids[1]));

		// Each custom value is posted under customerField_<id>: text, one of the choices, a date
		// and a number, next to a phone number that is not a custom field.
		int company = Integer.parseInt(admin.post("/company?operation=new", "companyName", name + "公司", "visible", "1",
				"phone", "0755-1", "phoneType", "工作", "customerField_" + ids[0], "文本值", "customerField_" + ids[1], "大",
				"customerField_" + ids[2], "2020-01-01", "customerField_" + ids[3], "42").url().getPath().replace("/company/", ""));
		String page = admin.get("/company/" + company).body();
		assertTrue(page.contains("文本值") && page.contains("2020-01-01") && page.contains("42") && page.contains("0755-1"));
		assertEquals("0", admin.json("/customerfield/" + ids[0] + "/delete").getString("error"));
		page = admin.get("/company/" + company).body();
		assertFalse(page.contains("文本值"));
		// Deleting the text field removes its value from the company page, while the phone number
		// stays.
		assertTrue(page.contains("0755-1"));
		// A sort that lists only two of the fields is still accepted with error "0".
		JSONObject sort = admin.json("/customerfield?operation=sort", "order", "k=" + ids[3] + "&k=" + ids[2]);
		assertEquals("0", sort.getString("error"));
	}
}
