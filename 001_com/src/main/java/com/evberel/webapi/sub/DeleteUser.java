/*
 * Deletes one user by the id given at construction and answers with a JSON object whose "error"
 * field is "0" on success and "1" when the database layer throws. When the delete reports exactly
 * one affected row, the same user is also removed from the company's cached user list, so later
 * lookups no longer see it.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * Delete a user
 *
 */
public class DeleteUser extends AbstractAction {
	
	/**
	 * Stays empty unless the two-argument constructor is used; the delete runs with whatever this
	 * field holds.
	 */
	private String id = "";
	
	public DeleteUser(AbstractHttpServlet httpServlet){
		super(httpServlet);
	}
	
	public DeleteUser(AbstractHttpServlet httpServlet, String id){
		super(httpServlet);
		this.id = id;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject jsonObject = new JSONObject();
		UserManager manager = new UserManager();
	

		try {
			int result = manager.deleteUser(id);
			// Any other count, such as 0 when no row matched, skips the cache update but still
			// answers "error":"0".
			if (result == 1) {
				// drop the deleted user from the cached company user list
				CompanyInfo company = super.getCompany(request);
				List<User> users = company.users;
				// Walks from the end and stops at the first match, so only one entry with this id
				// is removed.
				for (int i = users.size()-1; i >=0  ; i--) {
					if (users.get(i).userId.equals(id)) {
						users.remove(i);
						break;
					}
				}
			}
			jsonObject.put("error", "0");
		} catch (DBException e) {
			jsonObject.put("error", "1");
		} catch (SQLException e) {
			jsonObject.put("error", "1");
		}
		out.println(jsonObject);
		
		out.flush();
		out.close();
	}

}
