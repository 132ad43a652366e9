/*
 * Reorders task categories from an "order" parameter made of key=value pairs joined by "&", giving
 * each category id its position as the new sort index. When at least one pair was applied, the
 * cached company category list is reloaded. The reply is always error "0", even if the reload
 * fails.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.TaskCategoryManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class UpdateTaskCategorySort extends AbstractAction {

	public UpdateTaskCategorySort(AbstractHttpServlet servlet) {
		super(servlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		String order = Util.getURLParameter(request.getParameter("order"));
		TaskCategoryManager manager = new TaskCategoryManager();
		User user = super.getLoginUser(request);
		int idx = 0;
		if(order != null && order.trim().length() > 0) {
			// Example: "c=7&c=3" calls updateSort(7, 0, …) and then updateSort(3, 1, …); the key
			// part of each pair is ignored.
			String[] ids = order.split("&");
			for (String item : ids) {
				if(item.trim().length() == 0) {
					continue;
				}
				String[] arr = item.split("=");
				// Items with no "=" or with more than one are skipped and do not use up an index,
				// so the next valid id takes that position.
				if(arr.length == 2) {
					int categoryId = Util.str2Int(arr[1]);
					manager.updateSort(categoryId, idx, user.userId);
					idx++;
				}
			}
		}
		// idx counts applied pairs, so an empty or entirely malformed order skips the reload.
		if(idx > 0) {
			CompanyInfo company = super.getCompany(user.companyId);
			try {
				company.taskCategorys = manager.list(user.companyId);
			} catch (DBException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("error", "0");
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
