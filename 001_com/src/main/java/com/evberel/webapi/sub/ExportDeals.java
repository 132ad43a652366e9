/*
 * Exports the company's deals as deals.xls. Filters come from the "deals_filters" cookie, except
 * the won-date range, which is read from request parameters. Users who are neither admin nor group
 * admin see only deals they are responsible for, and a group admin with no responsible user chosen
 * is limited to their group. Each row gets display names for the responsible user, creator,
 * category and status before ExcelUtil writes a fixed set of columns. On a database or SQL
 * failure, the response is reset and forwarded to the error page instead of sending a file.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ExcelUtil;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExportDeals extends AbstractAction {
	private static Logger logger = Logger.getLogger(ExportCustomer.class
			.getName());

	public ExportDeals(AbstractHttpServlet httpServlet) {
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
		response.addHeader("content-disposition", "filename=deals.xls");
		Cookie[] cookies = request.getCookies();
		String filter = Util.getCookieValue(cookies, "deals_filters");
		// get parameters
		Map<String, String> parameters = Util.parseParameters(filter);

		int dealStatus = Util.getURLIntParameter(parameters.get("DealStatus"));
		int categoryId = Util.getURLIntParameter(parameters.get("CategoryId"));
		String responsibleUserId = Util.getURLParameter(parameters
				.get("ResponsibleUserId"));
		Date startDate = Util.str2Date(parameters.get("StartDate"));
		Date endDate = Util.str2Date(parameters.get("EndDate"));

		// The won-date range is taken from the request query string, not from the cookie.
		Date wonStartDate = Util.str2Date(request
				.getParameter("WonStartDate"));
		Date wonEndDate = Util.str2Date(request.getParameter("WonEndDate"));

		User loginUser = this.getLoginUser(request);
		CompanyInfo company = super.getCompany(loginUser.companyId);
		// Admin: the chosen responsible user is kept and groupId stays 0. Group admin with no user
		// chosen: groupId becomes their own group. Any other user: responsibleUserId is forced to
		// the user's own id, ignoring the cookie.
		int groupId = 0;
		// groupadmin and its group is selected. get all his group users' data.
		if (loginUser.isAdmin || loginUser.isGroupAdmin) {
			if (loginUser.isGroupAdmin
					&& (responsibleUserId == null || responsibleUserId.length() == 0)) {
				groupId = loginUser.groupId;
			}
		} else {
			responsibleUserId = loginUser.userId;
		}

		DealManager manager = new DealManager();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			result = manager.listAll(loginUser.isAdmin, dealStatus, categoryId,
					responsibleUserId, loginUser.isGroupAdmin, groupId,
					startDate, endDate, wonStartDate, wonEndDate,
					loginUser.userId, 0, 0, loginUser.companyId);
			for (Map<String, Object> item : result) {
				String responsibleUserName = Util.getUserNameById((String) item
						.get("ResponsibleUserId"), company.users);
				String createUserName = Util.getUserNameById((String) item
						.get("CreateUserId"), company.users);
				String dealCategoryName = company
						.getDealCategoryName(Util.str2Int(item
								.get("CategoryId")));
				String dealStatusName = "";
				int status = Util.str2Int(item.get("DealStatus"));
				// Only lost and pending get their own labels; any other status value is labelled
				// with the third, won label.
				if (status == Const.DEAL_STATUS_LOST) {
					dealStatusName = "失败";
				} else if (status == Const.DEAL_STATUS_PENDING) {
					dealStatusName = "跟踪";
				} else {
					dealStatusName = "成功";
				}
				item.put("ResponsibleUserName", responsibleUserName);
				item.put("CreateUserName", createUserName);
				item.put("DealCategoryName", dealCategoryName);
				item.put("DealStatusName", dealStatusName);
			}
		} catch (DBException e) {
			logger.warn("db exception", e);
			// reset discards the download headers set above so the error page is not served as an
			// attachment. It throws IllegalStateException if the response is already committed.
			response.reset();
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		} catch (SQLException e) {
			logger.warn("SQLException", e);
			response.reset();
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}

		// prepare data map
		String[] heads = new String[] { "名称", "客户", "分类", "金额", "提成", "负责人",
				"状态", "备注", "创建者", "创建时间" };
		// Must stay aligned index by index with heads; the keys include the display-name entries
		// added in the loop above.
		String[] headsKey = new String[] { "Name", "CustomerName",
				"DealCategoryName", "Price", "Commission",
				"ResponsibleUserName", "DealStatusName", "Note",
				"CreateUserName", "CreateDate" };

		ExcelUtil.export("销售机会", heads, headsKey, result, null, response
				.getOutputStream());
	}
}
