/*
 * Handles the upload step of a customer import. It stores the posted file under a generated name
 * in path, reads it as Excel or CSV (falling back to XML when an Excel read fails), and puts a
 * sample of rows and the row count on the request. When a permissionsId is posted, it checks that
 * user's company limit against the row count. It then forwards to the field-matching page with the
 * file name, type, options and the company's customer fields, or to an error page when reading or
 * the limit check fails.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.CSVUtil;
import com.evberel.util.ExcelUtil;
import com.evberel.util.MD5;
import com.evberel.util.Util;
import com.evberel.util.XMLUtil;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class CustomerImportStep2 extends AbstractAction {

	private static Logger logger = Logger
			.getLogger(CustomerImportStep2.class.getName());

	private String path = null;

	public CustomerImportStep2(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public CustomerImportStep2(AbstractHttpServlet servlet,
			String path) {
		super(servlet);
		this.path = path;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {

		// Used to build the stored file name and to list the company's fields.
		User user = super.getLoginUser(request);

		DiskFileItemFactory fac = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fac);
		upload.setHeaderEncoding("utf-8");

		List fileList = null;

		try {
			// The loop handles the parts in the order returned here, so a fileType field that
			// comes after the file part is still empty when the file is read.
			fileList = upload.parseRequest(request);
		} catch (FileUploadException e) {
			logger.warn("upload file failed", e);

			return;
		}

		Iterator<FileItem> it = fileList.iterator();

		String visible = "";

		String permissionsId = "";

		String fileType = "";

		String filePath = "";

		int totalNum = 0;

		while (it.hasNext()) {

			FileItem item = it.next();

			if (item.isFormField()) {

				String id = item.getFieldName();

				if ("visible".equals(id)) {
					visible = Util.getURLParameter(item.getString());
				} else if ("permissionsId".equals(id)) {

					permissionsId = Util.getURLParameter(item.getString());
				} else if ("fileType".equals(id)) {

					fileType = Util.getURLParameter(item.getString());
				}
			} else {

				String fileName = item.getName();

				// An empty file input has no name and is skipped.
				if (fileName == null || fileName.trim().equals("")) {
					continue;
				}

				request.setAttribute("fileName", fileName);

				String extName = "";

				if (fileName.lastIndexOf(".") >= 0) {
					// Keeps the extension with its dot, e.g. ".xls" from "list.xls"; a name
					// without a dot gives no extension.
					extName = fileName.substring(fileName.lastIndexOf("."));
				}

				// The stored name is the MD5 of the user id joined with the current time, plus the
				// extension, placed directly in path.
				filePath = new StringBuilder(
						String.valueOf(MD5.getMD5(user.userId
								+ System.currentTimeMillis()))).append(
						extName).toString();

				File file = new File(path, filePath);
				file.getParentFile().mkdirs();

				try {
					item.write(file);
					List<String[]> result = null;

					if ("excel".equals(fileType))
						result = ExcelUtil.readExcel(file);
					else if ("csv".equals(fileType))
						result = CSVUtil.readExcel(file);

					// A fileType other than excel or csv leaves result null, so the file stays
					// written but no data is set.
					if (result == null)
						continue;

					// Counts every row, header included; the limit check below uses this number.
					totalNum = result.size();
					request.setAttribute("totalNum", totalNum);

					// Only the first UPLOAD_FILE_SAMPLE_DATE_SIZE rows are passed on for preview.
					if (totalNum > Const.UPLOAD_FILE_SAMPLE_DATE_SIZE) {
						request.setAttribute("data", result.subList(0, Const.UPLOAD_FILE_SAMPLE_DATE_SIZE));
					} else {
						request.setAttribute("data", result);
					}
				} catch (Exception e) {

					// For types other than excel, a read error ends at the format error page.
					if (!"excel".equals(fileType)) {
						logger.warn("import failed", e);

						request.getRequestDispatcher(
										"/customer_import_formatError.jsp")
								.forward(request, response);
						return;
					}

					// a file that is not readable as Excel is retried as XML
					try {
						List<String[]> result = XMLUtil.readXML(file);
						if (result != null) {

							totalNum = result.size();
							request.setAttribute("totalNum", totalNum);

							if (totalNum > Const.UPLOAD_FILE_SAMPLE_DATE_SIZE) {
								request.setAttribute("data", result.subList(0, Const.UPLOAD_FILE_SAMPLE_DATE_SIZE));
							} else {
								request.setAttribute("data", result);
							}
						}

						// Switches the type so the file is recorded as XML; this also happens when
						// readXML returns null.
						fileType = "xml";

					} catch (Exception xmlError) {

						logger.warn("import failed", e);
						logger.warn("import failed", xmlError);
						request.getRequestDispatcher(
										"/customer_import_formatError.jsp")
								.forward(request, response);
						return;
					}

				}

			}
		}
		
		// The limit check runs only when a permissionsId is posted.
		if (permissionsId != null && permissionsId.length() > 0) {

			UserManager userManager = new UserManager();

			String extValue = null;

			try {
				// Extra info of type 2 for that user holds the maximum number of companies; a
				// value of 0 or below means no limit.
				extValue = userManager
						.getExtInfoByType(permissionsId, 2);
			} catch (DBException e1) {

				e1.printStackTrace();
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			} catch (SQLException e1) {

				e1.printStackTrace();
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			}

			int maxCompanyNum = Util.str2Int(extValue);
			if (maxCompanyNum > 0) {

				CustomerManager customerManager = new CustomerManager();

				int currentCompanyNum = customerManager
						.getUserCompanyNum(permissionsId);

				// Example: a limit of 100 with 95 companies and 10 rows in the file gives 100 <
				// 105, so the import is refused.
				if (maxCompanyNum < (currentCompanyNum + totalNum)) {

					request.setAttribute("currentNum", currentCompanyNum);
					request.setAttribute("addNum", totalNum);
					request.setAttribute("maxNum", maxCompanyNum);

					request
							.getRequestDispatcher(
									"/company_new_error_overMax.jsp")
							.forward(request, response);

					return;
				}
			}

		}
		
		request.setAttribute("visible", visible);
		request.setAttribute("permissionsId", permissionsId);
		// This is the generated name under path, not the uploaded name, which is kept in fileName.
		request.setAttribute("filePath", filePath);
		request.setAttribute("fileType", fileType);
		
		CustomerFieldManager manager = new CustomerFieldManager();
		try {
			// A failure here is only logged, and the matching page is shown without fields.
			List<Map<String, Object>> fields = manager.listAll(user.companyId);
			request.setAttribute("fields", fields);
		} catch (DBException e) {
			logger.warn("get fieldd failed", e);
		} catch (SQLException e) {
			logger.warn("get fieldd failed", e);
		}

		request.getRequestDispatcher("/customer_import_fieldMatch.jsp")
				.forward(request, response);
	}

}
