/*
 * Deletes a group by the id from the path. When a row was deleted, it refreshes the cached company
 * data of the logged-in user with the current group list and the company users. It then redirects
 * to the groups page in every case, so failures are never shown to the user.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.GroupManager;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 删除分组，组内用户回到未分组
 */
public class DeleteGroup extends AbstractAction {

	private int id = 0;

	public DeleteGroup(AbstractHttpServlet servlet, String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User loginUser = super.getLoginUser(request);
		GroupManager gm = new GroupManager();
		int ret = gm.delete(id);
		if (ret > 0) {
			// Both lists on the company object from getCompany are replaced. The users are
			// reloaded too, because members of the deleted group lose that group.
			CompanyInfo ci = super.getCompany(loginUser.companyId);
			try {
				ci.groups = gm.list(loginUser.companyId);
				ci.users = new UserManager().getCompanyUsers(loginUser.companyId, -1);
			} catch (DBException e) {
				// A failed refresh is only printed, and the redirect still follows.
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		response.sendRedirect(request.getContextPath() + "/groups");
	}
}
