/*
 * Returns deals as JSON in one of three shapes: won-deal totals, a counted page of deals, or all
 * deals for the given customers. parse first narrows what the query may see from the login user's
 * role. It then picks the shape from CustomerIds and ShowWonTotalInfo and calls the matching
 * DealManager method. Each shape writes one JSON object and closes the writer.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ListAllDeals extends AbstractAction {
	private static Logger logger = Logger.getLogger(ListAllDeals.class.getName());
	
	public ListAllDeals(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		String customerIds = Util.getURLParameter(req.getParameter("CustomerIds"));
		int offset = Util.getURLIntParameter(req.getParameter("Offset"));
		int totalPages = Util.getURLIntParameter(req.getParameter("TotalPages"));
		int dealStatus = Util.getURLIntParameter(req.getParameter("DealStatus"));
		int categoryId = Util.getURLIntParameter(req.getParameter("CategoryId"));

		String responsibleUserId = Util.getURLParameter(req
				.getParameter("ResponsibleUserId"));
		Date startDate = Util.str2Date(req.getParameter("StartDate"));
		Date endDate = Util.str2Date(req.getParameter("EndDate"));
		Date wonStartDate = Util.str2Date(req.getParameter("WonStartDate"));
		Date wonEndDate = Util.str2Date(req.getParameter("WonEndDate"));
		User loginUser = getLoginUser(req);
		int groupId = 0;
		// Ordinary users see only their own deals, whatever ResponsibleUserId they sent. A group
		// admin who names no responsible user is scoped to their own group through groupId.
		// Otherwise the requested user is kept and groupId stays 0.
		if (!loginUser.isAdmin && !loginUser.isGroupAdmin) {
			responsibleUserId = loginUser.userId;
		}else if(loginUser.isGroupAdmin && (responsibleUserId == null || responsibleUserId.length() == 0)){
			groupId = loginUser.groupId;
		}
		DealManager manager = new DealManager();
		res.setContentType("text/html;charset=utf-8");
		PrintWriter pw = res.getWriter();
		
		JSONObject json = new JSONObject();
		try {
			if (customerIds == null || customerIds.trim().length() == 0) {
				String showWonTotalInfo = Util.getURLParameter(req.getParameter("ShowWonTotalInfo"));
				// Only the value "1" selects the totals view. The three figures come from the
				// first returned row, and with no rows the response carries just error "0". The
				// writer is closed and the method returns here, so the paging code below does not
				// run.
				if("1".equals(showWonTotalInfo)){
					List<Map<String, Object>> result = manager.listWonDealsTotalInfo(loginUser.isAdmin, dealStatus,categoryId, responsibleUserId, loginUser.isGroupAdmin, groupId, startDate, endDate, wonStartDate, wonEndDate, loginUser.userId, loginUser.companyId);
					if (result != null && result.size() > 0) {
						json.put("totalMoney", result.get(0).get("totalMoney"));
						json.put("totalWonNum", result.get(0).get("totalWonNum"));
						json.put("totalCommission", result.get(0).get("totalCommission"));
					}
					json.put("error", "0");
					pw.println(json);
					pw.flush();
					pw.close();
					return;
				}
				
				int totalNums = 0;
				// Page size is fixed at Const.PAGE_SIZE, and the count runs only when the client
				// sent no TotalPages. For example, if Const.PAGE_SIZE were 20, 45 deals would give
				// 45 / 20 = 2, plus 1 for the remainder, so 3 pages.
				if(totalPages < 1){ 
					totalNums = manager.listAllCount(loginUser.isAdmin, dealStatus,categoryId, responsibleUserId, loginUser.isGroupAdmin, groupId, startDate, endDate, wonStartDate, wonEndDate, loginUser.userId, loginUser.companyId);
					totalPages = totalNums / Const.PAGE_SIZE;
					if(totalNums % Const.PAGE_SIZE > 0){
						totalPages += 1;
					}
				}
				List<Map<String, Object>> result = manager.listAll(loginUser.isAdmin,
						dealStatus,categoryId, responsibleUserId, loginUser.isGroupAdmin, groupId, startDate, endDate, wonStartDate,
						wonEndDate, loginUser.userId,offset , Const.PAGE_SIZE, loginUser.companyId);
				json.put("error", "0");
				json.put("deals", result);
				json.put("totalNums", totalNums);
				json.put("totalPages", totalPages);
			} else {
				// With CustomerIds given, the role-narrowed responsibleUserId still applies, but
				// no paging or totals are returned.
				List<Map<String, Object>> result = manager
						.listCustomerDeals(customerIds, loginUser.companyId, responsibleUserId);
				json.put("error", "0");
				json.put("deals", result);
			}
		} catch (DBException e) {
			logger.warn("list all deals failed", e);
		} catch (SQLException e) {
			logger.warn("list all deals failed", e);
		}
		pw.println(json);
		pw.flush();
		pw.close();// 关闭流
	}

}
