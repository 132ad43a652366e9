/*
 * Renames a group for the logged-in user's company and redirects to the groups page. When the
 * manager reports at least one changed row, the company's CompanyInfo from getCompany has its
 * group list replaced in place by a fresh database read, so that held list matches the new name.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.GroupManager;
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

public class UpdateGroup extends AbstractAction {

	private int id = 0;

	public UpdateGroup(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateGroup(AbstractHttpServlet servlet, String ids) {
		super(servlet);
		this.id = Util.str2Int(ids);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException,

			NotFoundException {

		String groupName = Util.getURLParameter(request
				.getParameter("groupName"));

		User loginUser = super.getLoginUser(request);
		GroupManager gm = new GroupManager();
		// The company id is passed along with the group id; ret is the count the manager returns,
		// and 0 leaves the cached list alone.
		int ret = gm.update(id, loginUser.companyId, groupName,
				loginUser.userId);
		if (ret > 0) {
			CompanyInfo ci = super.getCompany(loginUser.companyId);
			try {
				ci.groups = gm.list(loginUser.companyId);
			} catch (DBException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// The redirect is sent on every path, including when nothing changed or the reload threw.
		response.sendRedirect(request.getContextPath() + "/groups");
	}
}
