/*
 * Exports contact notes as notes.xls, either those of one deal or those of the customers listed in
 * subjectIds, with the creator's display name added to each row. The sheet title is built from the
 * "title" request parameter. Database errors are printed and the export still proceeds.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.NoteManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ExcelUtil;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportNote extends AbstractAction {

	public ExportNote(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("application/force-download"); // set mime type,
																// this will
																// force
																// browser to
																// download xls
																// file
		response.addHeader("content-disposition", "filename=notes.xls");
		String subjectIds = Util.getURLParameter(request
				.getParameter("subjectIds"));
		String title = Util.getURLParameter(request.getParameter("title"));
		int dealId = Util.getURLIntParameter(request.getParameter("dealId"));
		NoteManager manager = new NoteManager();
		List<Map<String, Object>> result = null;
		User loginUser = this.getLoginUser(request);
		CompanyInfo company = super.getCompany(loginUser.companyId);
		try {
			// A positive dealId selects that deal's notes, and subjectIds is then ignored;
			// otherwise the customer ids in subjectIds are used.
			if (dealId > 0) {
				result = manager.listDealNotes(dealId, true, loginUser.companyId);
			} else {
				result = manager.listCustomerNotes(subjectIds, loginUser.companyId);
			}
			// Guards the loop because result stays null when the chosen listing threw.
			if (result != null && result.size() > 0) {
				for (Map<String, Object> item : result) {
					String createUserName = Util.getUserNameById((String) item
							.get("CreateUserId"), company.users);
					item.put("CreateUserName", createUserName);
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		String[] heads = new String[] { "备注内容", "备注时间", "下次联系时间", "创建者", "创建时间" };
		// Aligned by index with heads; CreateUserName is the key filled in the loop above.
		String[] headsKey = new String[] { "Remark", "NoteDate",
				"NextContactDate", "CreateUserName", "CreateDate" };
		ExcelUtil.export(title + " 的联系记录", heads, headsKey, result, null,
				response.getOutputStream());
	}

}
