/*
 * Runs the final step of a customer import: it records an import job, reads the uploaded Excel,
 * CSV or XML file row by row, turns each row into a company, a contact and their extra fields, and
 * saves them through CustomerManager. Request parameters named mapping_<column> say which column
 * holds which field. getMapping fills that table once, and readRow then rebuilds the per-row
 * fields before each save. Progress and the final success, existing and error counts go back as
 * script calls on the parent window, written into an HTML page that is flushed as it grows.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.CustomerExtInfo;
import com.evberel.bean.User;
import com.evberel.config.Config;
import com.evberel.config.Const;
import com.evberel.config.ProvinceReader;
import com.evberel.db.CustomerCategoryManager;
import com.evberel.db.CustomerManager;
import com.evberel.db.ImportManager;
import com.evberel.exception.CustomerIsExistException;
import com.evberel.exception.DBException;
import com.evberel.exception.ImportFileIsNull;
import com.evberel.exception.NotFoundException;
import com.evberel.util.CSVUtil;
import com.evberel.util.ExcelUtil;
import com.evberel.util.Util;
import com.evberel.util.XMLUtil;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CustomerImportSave extends AbstractAction {

	private static Logger logger = Logger
			.getLogger(CustomerImportSave.class.getName());

	/**
	 * Company of the logged-in user, set in parse; getCustomerCategoryId searches its
	 * customerCategorys list and replaces it.
	 */
	private CompanyInfo company = null;

	/**
	 * Set in parse and used as the creator when a new category is added.
	 */
	private String userId = null;

	/**
	 * Fields of the row being read. init clears them and readRow refills them, so they only hold
	 * data of the current row.
	 */
	private String companyName = null;

	private String peopleName = null;

	private String title = null;

	private String companyNote = null;

	private int categoryId = 0;

	private List<CustomerExtInfo> peopleExtInfos = new ArrayList<CustomerExtInfo>();

	private List<CustomerExtInfo> companyExtInfos = new ArrayList<CustomerExtInfo>();

	/**
	 * Counters for the whole import, never reset here. Each row with a company name adds one to
	 * exactly one of them.
	 */
	int successNum = 0;

	int existNum = 0;

	int errorNum = 0;

	/**
	 * Maps a column index as text (for example "3") to the field name chosen for that column;
	 * filled by getMapping.
	 */
	private Map<String, String> mapping = new HashMap<String, String>();

	/**
	 * Id of the import record. It stays 0 when adding the record fails, and then nothing is
	 * imported.
	 */
	private int importId = 0;

	/**
	 * Folder the uploaded files are in; filePath from the request is resolved against it.
	 */
	private String path = null;

	public CustomerImportSave(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public CustomerImportSave(AbstractHttpServlet servlet, String path) {
		super(servlet);
		this.path = path;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {

		// The page is written in pieces and flushed during the import, so the head goes out before
		// any work starts.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();

		out
				.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"> ");
		out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\"> ");
		out.println("<head>");
		out
				.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /> ");
		out
				.println("  <meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE7\" />");

		User user = super.getLoginUser(request);
		this.userId = user.userId;

		this.company = super.getCompany(user.companyId);

		String fileType = Util.getURLParameter(request
				.getParameter("fileType"));
		String fileName = Util.getURLParameter(request
				.getParameter("fileName"));

		ImportManager importManager = new ImportManager();
		try {
			// Every save below is tagged with this id. A database failure is only logged and
			// leaves importId at 0.
			importId = importManager.add(fileType, fileName, user.companyId,
					user.userId);
		} catch (DBException e) {
			logger.warn("DBException", e);
		} catch (SQLException e) {
			logger.warn("SQLException", e);
		}

		// Without an import record the page ends after its head, with no finish call.
		if (importId != 0) {

			getMapping(request);

			try {
				readImportFile(request, out);
			} catch (ImportFileIsNull e) {
				// an empty file still reports the (zero) counts below
			}

			// Example: import 7 with 10 rows saved, 2 already present and 1 failed writes
			// parent.finish(7,10,2,1).
			out.println(new StringBuilder("<script>parent.finish(").append(
					importId).append(",").append(successNum).append(",").append(
					existNum).append(",").append(errorNum).append("); </script>")
					.toString());
			out.flush();
		}
	}

	private void getMapping(HttpServletRequest request) {

		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {

			String paramName = ((String) paramNames.nextElement());

			String paramValue = Util.getURLParameter(request
					.getParameter(paramName));

			// Only non-blank values are stored, so an unmapped column is left out of the map and
			// readRow skips it.
			if (paramName.contains("mapping_") && paramValue != null
					&& paramValue.trim().length() != 0) {

				// A name such as mapping_3 splits into two parts and stores the key "3"; names
				// with more underscores are skipped.
				String[] array = paramName.split("_");
				if (array.length != 2)
					continue;

				mapping.put(array[1], paramValue);
			}
		}
	}

	private void readImportFile(HttpServletRequest request, PrintWriter out)
			throws ImportFileIsNull {

		// The user is read again for the owner ids passed with every saved customer.
		User user = super.getLoginUser(request);

		String filePath = Util.getURLParameter(request
				.getParameter("filePath"));
		String fileType = Util.getURLParameter(request
				.getParameter("fileType"));
		int visible = Util.getURLIntParameter(request
				.getParameter("visible"));
		String ignoreHeader = Util.getURLParameter(request
				.getParameter("ignoreHeader"));
		String permissionsId = Util.getURLParameter(request
				.getParameter("permissionsId"));

		// filePath comes from the request, so the folder check below runs before any read.
		File file = new File(path, filePath);

		List<String[]> result = null;
		try {
			// A file outside the folder, a fileType other than excel, csv or xml, or a read error
			// leaves result null.
			if (!isInImportFolder(file)) {
				logger.warn("import file is outside the import folder: " + filePath);
			} else if ("excel".equals(fileType)) {
				result = ExcelUtil.readExcel(file);
			} else if ("csv".equals(fileType)) {
				result = CSVUtil.readExcel(file);
			} else if ("xml".equals(fileType)) {
				result = XMLUtil.readXML(file);
			}
		} catch (Exception ex) {
			logger.warn("read import file failed", ex);
		}

		// The caller catches this and still reports the counts.
		if (result == null || result.size() == 0) {
			throw new ImportFileIsNull();
		}

		// Counts every row, including the header and skipped rows, so the progress value matches
		// the position in the file.
		int rowIndex = 0;

		for (String[] item : result) {

			rowIndex++;

			// With ignoreHeader=1 the first row is taken as column titles.
			if ("1".equals(ignoreHeader) && rowIndex == 1) {
				continue;
			}

			if (item == null || item.length == 0) {
				continue;
			}

			readRow(item);

			// Rows without a company name are passed over: no counter changes and no progress call
			// is written.
			if (companyName != null && companyName.trim().length() != 0) {

				CustomerManager manager = new CustomerManager();

				try {
					// Saves company, contact and extra fields in one call. A null result or a
					// DBException counts as an error, and CustomerIsExistException counts as an
					// existing customer.
					int[] customerIds = manager.importCustomer(companyName,
							categoryId, peopleName, title, companyNote,
							companyExtInfos, peopleExtInfos, user.userId,
							user.companyId, visible, permissionsId, false,
							importId);

					if (customerIds == null) {
						errorNum++;
					} else {
						successNum++;
					}
				} catch (DBException e) {
					errorNum++;
				} catch (CustomerIsExistException e) {
					existNum++;
				}

				// Written and flushed after each saved row so the parent page can move its
				// progress bar during a long import.
				out.println(new StringBuilder("<script>parent.changeProgressbar(")
						.append(rowIndex).append("); </script>").toString());
				out.flush();
			}
		}
	}

	/**
	 * Accepts the file only if its canonical folder equals the canonical parent of path/import.
	 * For example, "abc.xls" passes, while "sub/abc.xls" or "../abc.xls" resolves to another
	 * folder and fails.
	 */
	private boolean isInImportFolder(File file) throws IOException {
		File reference = new File(path, "import");
		File parent = file.getCanonicalFile().getParentFile();
		File expected = reference.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(expected);
	}

	/**
	 * Cells are matched to fields by their column index through mapping.
	 */
	private void readRow(String[] item) {

		// Clears the previous row so its values and extra fields don't carry over.
		init();

		int idx = -1;
		for (String data : item) {

			++idx;

			// idx is the zero-based column index, so the first cell looks up key "0".
			String mappingValue = mapping.get(String.valueOf(idx));

			// Unmapped columns and blank cells are ignored. When two columns map to the same plain
			// field, the later non-blank one wins.
			if (mappingValue == null || mappingValue.trim().length() == 0
					|| data == null || data.trim().length() == 0)
				continue;

			if ("companyName".equals(mappingValue)) {
				companyName = data;
			} else if ("category".equals(mappingValue)) {
				// Finds or creates the category by name, which may reach the database.
				this.categoryId = getCustomerCategoryId(data);
			} else if ("name".equals(mappingValue)) {
				this.peopleName = data;
			} else if ("title".equals(mappingValue)) {
				this.title = data;
			} else if ("background".equals(mappingValue)) {
				this.companyNote = data;
			} else if (mappingValue.contains("customerField")) {

				// Expected form is customerField_<type>_<fieldType>; the last part decides whether
				// the value belongs to the contact or to the company.
				String[] tmpArray = mappingValue.split("_");
				if (tmpArray.length != 3)
					continue;

				CustomerExtInfo extInfo = new CustomerExtInfo();
				extInfo.type = Util.str2Int(tmpArray[1]);
				extInfo.info1 = data;

				int fieldType = Util.str2Int(tmpArray[2]);
				if (fieldType == Const.CUSTOMER_FIELD_TYPE_PEOPLE) {
					peopleExtInfos.add(extInfo);

				} else {
					companyExtInfos.add(extInfo);
				}
			} else {

				// Other mappings are <kind>_<type>_<index>, where index picks an info2 label from
				// a Const array; any other number of parts is skipped.
				String[] tmpArray = mappingValue.split("_");

				if (tmpArray.length != 3)
					continue;

				String[] info2Array = (String[]) null;
				boolean isPhone = false;

				if ("phone".equals(tmpArray[0])) {

					isPhone = true;
					info2Array = Const.ARRAY_CUSTOMER_EXT_PHONE_INFO2;
				} else {

					info2Array = Const.ARRAY_CUSTOMER_EXT_INFO2;
				}

				// IM entries always go to the contact, with a fixed info2 and the IM kind taken
				// from the configured imType list by index.
				if ("im".equals(tmpArray[0])) {
					CustomerExtInfo extInfo = new CustomerExtInfo();
					extInfo.type = Util.str2Int(tmpArray[1]);
					extInfo.info1 = data;
					extInfo.info2 = Const.ARRAY_CUSTOMER_EXT_IM_INFO2[0];
					extInfo.info3 = Util.getArrayValue(Config.getInstance().imType,
							Util.str2Int(tmpArray[2]));

					peopleExtInfos.add(extInfo);

				} else if ("website".equals(tmpArray[0])) {

					String[] websites = data.split("\\|");
					for (String website : websites) {

						if (website == null || website.trim().length() == 0)
							continue;

						if (website.startsWith("http://")
								|| website.startsWith("HTTP://"))
							website = website.substring(7);

						CustomerExtInfo extInfo = new CustomerExtInfo();
						extInfo.type = Util.str2Int(tmpArray[1]);
						extInfo.info1 = website;

						extInfo.info2 = Util.getArrayValue(info2Array, Util
								.str2Int(tmpArray[2]));

						companyExtInfos.add(extInfo);
					}
				} else {

					CustomerExtInfo extInfo = new CustomerExtInfo();
					extInfo.type = Util.str2Int(tmpArray[1]);
					extInfo.info1 = data;

					extInfo.info2 = Util.getArrayValue(info2Array, Util
							.str2Int(tmpArray[2]));

					// Addresses belong to the company. When ProvinceReader recognises the text,
					// its first two values go to info3 and info4.
					if ("address".equals(tmpArray[0])) {

						ProvinceReader reader = ProvinceReader.getInstance();
						String[] citys = reader.getProvinceInfo(data);
						if (citys != null) {
							extInfo.info3 = citys[0];
							extInfo.info4 = citys[1];
						}

						companyExtInfos.add(extInfo);
					} else {
						// Any other kind, phone included, is stored on the contact.
						peopleExtInfos.add(extInfo);
					}

					// Phones with index 1 or 3 are also added to the company list, as the same
					// object held by both lists.
					if (isPhone
							&& (Util.str2Int(tmpArray[2]) == 1 || Util
									.str2Int(tmpArray[2]) == 3)) {
						companyExtInfos.add(extInfo);
					}

				}
			}
		}
	}

	/**
	 * Returns 0 for a blank name or when adding the category fails.
	 */
	private int getCustomerCategoryId(String name) {

		if (name == null || name.trim().length() == 0)
			return 0;
		
		if (this.company.customerCategorys != null) {

			// Each entry is a map with CategoryName and CategoryId, and the first exact name match
			// gives the id.
			Iterator iterator = this.company.customerCategorys.iterator();
			Map<String, Object> category;
			while (iterator.hasNext()) {
				category = (Map<String, Object>) iterator.next();

				if (name.equals(category.get("CategoryName"))) {
					return ((Integer) category.get("CategoryId"));
				}

			}
		}

		CustomerCategoryManager manager = new CustomerCategoryManager();
		try {
			// An unknown name becomes a new company category. The cached list is reloaded so later
			// rows with the same name find it without another add.
			int categoryId = manager.add(this.company.id, name, Const.CUSTOMER_CATEGORY_COMPANY, this.userId);
			this.company.customerCategorys = manager
					.list(this.company.id, Const.CUSTOMER_CATEGORY_COMPANY);

			return categoryId;
		} catch (DBException e) {
			logger.warn("add category or list category failed", e);
		} catch (SQLException e) {
			logger.warn("add category or list category failed", e);
		}

		return 0;
	}

	/**
	 * The lists are cleared rather than replaced, since these same lists are passed to
	 * importCustomer.
	 */
	private void init() {
		this.companyName = null;
		this.peopleName = null;
		this.title = null;
		this.companyNote = null;
		this.categoryId = 0;
		this.peopleExtInfos.clear();
		this.companyExtInfos.clear();
	}
}
