/*
 * Renames a tag within the logged-in user's company and reports the outcome as JSON. A positive
 * count from the manager gives error "0" and reloads the company's cached tag list; zero or less
 * gives error "1" and leaves the cache untouched.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.db.TagManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class UpdateTag extends AbstractAction {

	private int id = 0;

	public UpdateTag(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateTag(AbstractHttpServlet servlet, String ids) {
		super(servlet);
		this.id = Util.str2Int(ids);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException,

			NotFoundException {
		String tagName = Util.getURLParameter(request.getParameter("tagName"));

		User loginUser = super.getLoginUser(request);
		TagManager tm = new TagManager();
		// The company id is passed with the tag id and the new name.
		int ret = tm.update(id, tagName, loginUser.companyId);
		
		JSONObject jsonObject = new JSONObject();
		if(ret<=0){
			jsonObject.put("error", "1");
		}else{
			//更新成功
			jsonObject.put("error", "0");
			CompanyInfo ci = super.getCompany(loginUser.companyId);
			try {
				ci.tags=tm.list(loginUser.companyId);
			} catch (DBException e) {
				// A failed reload is only printed; the reply still says "0" because the update
				// itself succeeded.
				e.printStackTrace();
			}
		}
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.println(jsonObject);
		out.flush();
		out.close();
	}
}
