/*
 * Returns as JSON the people linked to the companies named in the companyIds parameter, limited to
 * the login user's own company. The "error" key is "0" with a "peoples" list on success. It is "1"
 * when the manager returns null or throws.
 */
package com.evberel.webapi.sub;

import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ListCompanyPeoples extends AbstractAction {
	private static Logger logger = Logger.getLogger(ListCompanyPeoples.class.getName());

	public ListCompanyPeoples(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		res.setContentType("text/html;charset=utf-8");
		PrintWriter pw = res.getWriter();
		String companyIds = Util.getURLParameter(req.getParameter("companyIds"));
		CustomerManager manager = new CustomerManager();
		JSONObject json = new JSONObject();
		try {
			List<Map<String, Object>> result = manager.getCompanyPeoples(companyIds, super.getLoginUser(req).companyId);
			// A null result is reported as an error, while an empty list still counts as success.
			if(result == null){
				json.put("error", "1");
			}else{
				json.put("error", "0");
				json.put("peoples", result);
			}
		} catch (DBException e) {
			// Both failure types are logged and turned into error "1", so the client gets an
			// explicit error rather than an empty object.
			logger.warn("DBException", e);
			json.put("error", "1");
		} catch (SQLException e) {
			logger.warn("SQLException", e);
			json.put("error", "1");
		}
		pw.println(json);
		pw.flush();
		pw.close();
	}
}
