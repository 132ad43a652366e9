/*
 * Runs the customer import pages end to end through a browser signed in as admin, then checks the
 * outcome with NotesTest.queryInt. workbook and rows build an in-memory sheet with one header row
 * and two company rows, and upload posts it. importFile copies the hidden fields from the upload
 * answer into the save request, then reads the four counts from the script that request returns.
 * All tests share one database, so company names carry a CustomersTest.unique prefix, and the
 * limit test restores the admin's company limit in a finally block. The CSV and XML readers are
 * also called directly on temporary files.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;
import com.evberel.util.CSVUtil;
import com.evberel.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.junit.Test;

/** Customer import from Excel, CSV and XML files, and undoing an import. */
public class ImportTest {

	/**
	 * Writes rows into a single sheet of the given workbook type and answers the serialized file,
	 * so the same rows can be served as .xls (HSSF) or .xlsx (XSSF).
	 */
	static byte[] workbook(Workbook book, String[][] rows) throws Exception {
		Sheet sheet = book.createSheet("客户");
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				// Cells of exactly eleven digits become numeric cells, so a phone such as
				// 13800000001 is stored as a double; the detail-page check at the end of the first
				// test expects the import to give back those digits.
				if (rows[i][j].matches("\\d{11}")) {
					row.createCell(j).setCellValue(Double.parseDouble(rows[i][j]));
				} else {
					row.createCell(j).setCellValue(rows[i][j]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		return out.toByteArray();
	}

	/**
	 * The header row plus two companies; a prefix from CustomersTest.unique keeps the names apart
	 * from earlier runs in the same database.
	 */
	static String[][] rows(String prefix) {
		return new String[][] {{"公司", "联系人", "手机", "邮箱", "地址"},
				{prefix + "甲公司", "张三", "13800000001", "z@a.cn", "广东省深圳市南山区"},
				{prefix + "乙公司", "李四", "13800000002", "l@b.cn", "浙江省杭州市西湖区"}};
	}

	/**
	 * Sends the file as a multipart POST with the same visibility and permission fields that
	 * importFile later passes to save.
	 */
	static Connection.Response upload(Browser b, String fileType, String name, byte[] content) throws Exception {
		return b.execute(b.connect("/customerimports/upload").data("visible", "1",
				"permissionsId", "admin", "fileType", fileType).data("file", name, new ByteArrayInputStream(content))
				.method(Connection.Method.POST));
	}

	/** Uploads, maps the five columns and saves; answers {importId, successNum, existNum, errorNum}. */
	static int[] importFile(Browser b, String fileType, String name, byte[] content) throws Exception {
		// The upload answer is the column-matching page; it must name the file and hold the
		// fileType and filePath fields that save needs.
		Document match = upload(b, fileType, name, content).parse();
		assertTrue(match.text().contains(name));
		// ignoreHeader 1 skips the header row, so only the two data rows are counted; each
		// mapping_N ties column N to a customer field.
		String body = b.post("/customerimports/save", "fileType", match.select("input[name=fileType]").val(),
				"fileName", name, "filePath", match.select("input[name=filePath]").val(), "visible", "1",
				"permissionsId", "admin", "ignoreHeader", "1", "mapping_0", "companyName", "mapping_1", "name",
				"mapping_2", "phone_1_2", "mapping_3", "email_2_1", "mapping_4", "address_6_1").body();
		assertTrue(body.contains("parent.changeProgressbar(2)"));
		// Reads the four numbers from the script call, for example parent.finish(57,2,0,0) gives
		// {57, 2, 0, 0}; the assertion message is the whole body, so it is visible when no such
		// call appears.
		Matcher m = Pattern.compile("parent.finish\\((\\d+),(\\d+),(\\d+),(\\d+)\\)").matcher(body);
		assertTrue(body, m.find());
		return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4))};
	}

	@Test
	public void xlsXlsxAndCsvFilesAreImportedWithTheirDetails() throws Exception {
		Browser admin = Browser.admin();
		assertTrue(admin.get("/customerimports/new").body().contains("/customerimports/upload"));
		String p = CustomersTest.unique("导入");
		int[] xls = importFile(admin, "excel", "a.xls", workbook(new HSSFWorkbook(), rows(p + "x")));
		assertEquals(2, xls[1]);
		int[] xlsx = importFile(admin, "excel", "b.xlsx", workbook(new XSSFWorkbook(), rows(p + "y")));
		assertEquals(2, xlsx[1]);
		// Builds the CSV from the same rows as the .xls import, with CRLF line ends.
		StringBuilder csv = new StringBuilder();
		for (String[] r : rows(p + "x")) {
			csv.append(String.join(",", r)).append("\r\n");
		}
		int[] fromCsv = importFile(admin, "csv", "c.csv", csv.toString().getBytes("UTF-8"));
		// Both companies already came in through a.xls, so none is new and both are counted under
		// existNum.
		assertEquals(0, fromCsv[1]);
		assertEquals(2, fromCsv[2]);

		Document result = admin.page("/customerimports/result", "importId", "" + xls[0], "successNum", "2",
				"existNum", "0", "errorNum", "0");
		assertTrue(result.text().contains(p + "x甲公司") && result.text().contains("成功 2"));
		int company = NotesTest.queryInt("SELECT CustomerId FROM T_Customer_Info WHERE Name = ?", p + "x甲公司");
		String page = admin.get("/company/" + company).body();
		// The address 广东省深圳市南山区 is expected to show as province and city, 广东 深圳, and the company
		// page also lists the contact.
		assertTrue(page.contains("广东 深圳") && page.contains("张三"));
		// The contact row points to the company through ParentCustomerId; queryInt takes the first
		// row it finds.
		int person = NotesTest.queryInt("SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ?", company);
		assertTrue(admin.get("/people/" + person).body().contains("13800000001"));
		assertTrue(admin.get("/people/" + person).body().contains("z@a.cn"));
	}

	@Test
	public void undoRemovesTheImportsCustomers() throws Exception {
		Browser admin = Browser.admin();
		String p = CustomersTest.unique("撤销");
		int[] done = importFile(admin, "excel", "u.xls", workbook(new HSSFWorkbook(), rows(p)));
		// The undo page must offer the delete action for this import id.
		assertTrue(admin.get("/customerimports/" + done[0] + "/undo").body().contains("/customerimports/" + done[0] + "/delete"));
		// A POST to delete ends on /parties once redirects are followed.
		assertEquals("/parties", admin.post("/customerimports/" + done[0] + "/delete").url().getPath());
		// No company named with this test's prefix may remain.
		assertEquals(0, NotesTest.queryInt("SELECT COUNT(*) FROM T_Customer_Info WHERE Name LIKE ?", p + "%"));
	}

	@Test
	public void unreadableFilesAndOverLimitImportsAreRefused() throws Exception {
		Browser admin = Browser.admin();
		// A text body sent as an Excel file is refused with a format error.
		assertTrue(upload(admin, "excel", "notes.txt", "这不是表格".getBytes("UTF-8")).body().contains("文件格式错误"));
		// Used only as the company-name prefix here.
		String userId = "imp" + System.nanoTime() % 100000;
		// Lowering the admin's limit to 1 makes a two-company file exceed it.
		admin.json("/users/changeMaxCompanyNum", "userIds", "admin", "maxCompanyNum", "1");
		try {
			assertTrue(upload(admin, "excel", "big.xls", workbook(new HSSFWorkbook(), rows(userId))).body()
					.contains("超过客户数量上限"));
		} finally {
			// Runs even when the assertion fails, so the limit of 1 does not stay on the shared
			// admin account for other tests.
			admin.json("/users/changeMaxCompanyNum", "userIds", "admin", "maxCompanyNum", "0");
		}
	}

	@Test
	public void readersGiveRowsOfCells() throws Exception {
		File dir = Files.createTempDirectory("readers").toFile();
		File csv = new File(dir, "a.csv");
		// GBK bytes; a quoted field holds a comma, doubled quotes stand for one quote, and the
		// last line ends with LF only and has an empty second field.
		Files.write(csv.toPath(), "名称,备注\r\n\"甲,乙\",\"说\"\"好\"\"\"\n丙,".getBytes("GBK"));
		List<String[]> rows = CSVUtil.readExcel(csv);
		// The header row is counted, so three rows come back.
		assertEquals(3, rows.size());
		assertArrayEquals(new String[] {"甲,乙", "说\"好\""}, rows.get(1));
		assertArrayEquals(new String[] {"丙", ""}, rows.get(2));

		File xml = new File(dir, "a.xml");
		// A SpreadsheetML workbook with a header row and one data row, read back with the header
		// included.
		Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\">"
				+ "<Worksheet><Table><Row><Cell><Data>公司</Data></Cell><Cell><Data>电话</Data></Cell></Row>"
				+ "<Row><Cell><Data>甲</Data></Cell><Cell><Data>123</Data></Cell></Row></Table></Worksheet></Workbook>").getBytes("UTF-8"));
		rows = XMLUtil.readXML(xml);
		assertEquals(2, rows.size());
		assertArrayEquals(new String[] {"甲", "123"}, rows.get(1));
	}
}
