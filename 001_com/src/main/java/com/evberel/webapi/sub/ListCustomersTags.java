/*
 * Returns the tags of the customers in the customerIds parameter as a JSON object: error is "0"
 * with a tags list on success, and "1" when TagManager returns null or throws. The ids go to
 * TagManager unparsed.
 */
package com.evberel.webapi.sub;

import com.evberel.db.TagManager;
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

public class ListCustomersTags extends AbstractAction {
	private static Logger logger = Logger.getLogger(ListCustomersTags.class.getName());

	public ListCustomersTags(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException, NotFoundException {
		res.setContentType("text/html;charset=utf-8");
		PrintWriter pw = res.getWriter();
		String customerIds = Util.getURLParameter(req.getParameter("customerIds"));
		TagManager manager = new TagManager();
		JSONObject json = new JSONObject();
		try {
			List<Map<String, Object>> result = manager.getCustomersTags(customerIds);
			// A null result counts as a failure, while an empty list is still a success with error
			// "0".
			if(result == null){
				json.put("error", "1");
			}else{
				json.put("error", "0");
				json.put("tags", result);
			}
		} catch (DBException e) {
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
