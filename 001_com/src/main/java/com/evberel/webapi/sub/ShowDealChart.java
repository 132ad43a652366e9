/*
 * Answers with JSON counts of pending, won and lost deals for the user's company, optionally
 * narrowed to one user or group and a date range. A userId request parameter sets the scope
 * directly. Without it, plain users see only their own deals, group admins see their group's, and
 * full admins see the whole company. A database failure still returns the same JSON shape, with
 * error set to "1" and all counts 0.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 显示商机的统计图表
 *  
 */
public class ShowDealChart extends AbstractAction {

	/**
	 * constructor
	 * @param servlet
	 */
	public ShowDealChart(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		// The three parameters are optional; the date strings go through Util.str2Date before
		// reaching listDealsNum.
		String userId = Util.getURLParameter(request.getParameter("userId"));
		Date startDate = Util.str2Date(request.getParameter("startDate"));
		Date endDate = Util.str2Date(request.getParameter("endDate"));
		
		User user = super.getLoginUser(request);
		DealManager manager = new DealManager();
		int groupId = 0;
		if(userId==null||userId.trim().length()==0){
			// With a blank userId, a user who is both admin and group admin takes the group-admin
			// branch. Example: isAdmin, isGroupAdmin and groupId 4 give userId blank and groupId
			// 4, so the counts cover group 4 only.
			if(!user.isAdmin&&!user.isGroupAdmin){
				userId = user.userId;
			}else{
				if(user.isGroupAdmin){
					groupId = user.groupId;
				}
			}
		}
		
		int pendingNum = 0;
		int wonNum = 0;
		int lostNum = 0;
		String error = "0";
		try {
			List<Map<String,Object>> result = manager.listDealsNum(user.companyId, userId, groupId, startDate, endDate);
			if(result!=null){
				for(Map<String,Object> item:result){
					// Each row pairs a DealStatus with its DealNums. Statuses other than the three
					// constants are ignored, and a repeated status keeps the count from its last
					// row.
					int status = Util.str2Int(item.get("DealStatus"));
					if(status==Const.DEAL_STATUS_PENDING){
						pendingNum = Util.str2Int(item.get("DealNums"));
					}else if(status==Const.DEAL_STATUS_WON){
						wonNum = Util.str2Int(item.get("DealNums"));
					}else if(status==Const.DEAL_STATUS_LOST){
						lostNum = Util.str2Int(item.get("DealNums"));
					}
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
			error = "1";
		}
		
		// The body is JSON, such as {"error":"0","pendingNum":2,"wonNum":1,"lostNum":0}, but it is
		// sent with a text/html content type.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("error", error);
		jsonObject.put("pendingNum", pendingNum);
		jsonObject.put("wonNum", wonNum);
		jsonObject.put("lostNum", lostNum);
		out.println(jsonObject);
		out.flush();
		out.close();
		
	}


}
