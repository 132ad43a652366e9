/*
 * Returns one page of a company's customers as JSON, filtered by visibility, permission scope,
 * group, tags, categories, customer type, contact type and field filters taken from the request
 * parameters. parse gathers all the criteria first. It then passes the same criteria to
 * CustomerManager, once for an optional total count and once for the page rows, and writes the
 * JSON once at the end.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ListAllCustomers extends AbstractAction {
	
	public ListAllCustomers(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException,
			NotFoundException {
		int visible = Util.getURLIntParameter(req.getParameter("Visible"));
		String permissionsId = Util.getURLParameter(req.getParameter("PermissionsId"));
		User user = super.getLoginUser(req);
		int groupId = Util.getURLIntParameter(req.getParameter("GroupId"));
		List<String> groupUsersId = null;
		// groupUsersId stays null unless GroupId is positive; the empty-group test below checks
		// groupId > 0 first, so size() is only reached after this lookup has run.
		if(groupId > 0){
			groupUsersId = super.getGroupUsers(user.companyId, groupId);
		}
		permissionsId = super.getPermissionsIdFilter(user, permissionsId);
		String tagIds  =  Util.getURLParameter(req.getParameter("TagIds"));
		int pageSize = Util.getURLIntParameter(req.getParameter("PageSize")); 
		// A non-positive PageSize falls back to Const.PAGE_SIZE, which also keeps the page-count
		// division below from dividing by zero.
		if(pageSize <= 0) pageSize = Const.PAGE_SIZE;
		int totalPages = Util.getURLIntParameter(req.getParameter("TotalPages"));
		int offset = Util.getURLIntParameter(req.getParameter("Offset"));
		String categoryIds  =  Util.getURLParameter(req.getParameter("CategoryIds"));
		int customerType = Util.getURLIntParameter(req.getParameter("CustomerType"));
		int notContactType = Util.getURLIntParameter(req.getParameter("NotContactType"));
		List<String[]> filters = new ArrayList<String[]>();
		Enumeration enumeration = req.getParameterNames();
		while(enumeration.hasMoreElements()){
			String param = (String)enumeration.nextElement();
			String paramValue = Util.getURLParameter(req.getParameter(param));
			// A parameter whose name has exactly three underscore-separated parts and whose value
			// is non-blank becomes a filter. For example, x_y_z=abc gives {"x","y","abc"},
			// dropping the third name part, while x_y_ splits into only two parts and is skipped.
			if(param.contains("_") && paramValue != null && paramValue.trim().length() != 0){
				String[] splitValue = param.split("_");
				if(splitValue.length != 3){
					continue;
				}
				String[] filter = new String[3];
				filter[0] = splitValue[0];
				filter[1] = splitValue[1];
				filter[2] = paramValue;
				filters.add(filter);
			}
		}
		User loginUser = getLoginUser(req);
		CustomerManager manager = new CustomerManager();
		res.setContentType("text/html;charset=utf-8");
		PrintWriter pw = res.getWriter();
		JSONObject json = new JSONObject();
		try {
			// A group with no members matches no customer, so a zero result is sent without
			// querying the database.
			if(groupId > 0 && groupUsersId.size() == 0){
				json.put("error", "0");
				json.put("customers", null);
				json.put("totalNums", 0);
				json.put("totalPages", 0);
			}else{
				int totalNums = 0;
				// Counting runs only when no TotalPages was sent. For example, 23 customers at
				// page size 10 give 23 / 10 = 2, plus 1 for the remainder, so 3 pages.
				if(totalPages < 1){ 
					totalNums = manager.getTotalNum(loginUser.companyId, categoryIds, visible, permissionsId , groupId ,tagIds, customerType, notContactType, filters);
					totalPages = totalNums / pageSize;
					if(totalNums % pageSize > 0){
						totalPages += 1;
					}
				}
				List<Map<String, Object>> result = manager.getList(loginUser.companyId, categoryIds, visible, permissionsId ,groupId, tagIds, customerType, notContactType, filters,  offset,pageSize);
				json.put("error", "0");
				json.put("customers", result);
				json.put("totalNums", totalNums);
				json.put("totalPages", totalPages);
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		pw.println(json);
		pw.flush();
		pw.close();
	}
}
