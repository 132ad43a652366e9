/*
 * Builds the summary page shown after a customer import. The import id and the success, existing
 * and error counts come straight from request parameters. A list of sample customers is loaded
 * from the import's stored rows, and everything is forwarded to the result JSP as request
 * attributes. A database failure leaves the sample list empty, but the page still renders with the
 * counts.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerInfo;
import com.evberel.db.ImportManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomerImportResult extends AbstractAction {

	public CustomerImportResult(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		
		int importId = Util.str2Int(request.getParameter("importId"));
		int successNum = Util.str2Int(request.getParameter("successNum"));
		int existNum = Util.str2Int(request.getParameter("existNum"));
		int errorNum = Util.str2Int(request.getParameter("errorNum"));
		
		List<CustomerInfo> sampleItems = new ArrayList<CustomerInfo>();
		
		ImportManager manager = new ImportManager();
		try {
			// Each returned map is copied into a CustomerInfo using the CustomerId, Name,
			// ParentCustomerId and ParentCustomerName columns.
			List<Map<String, Object>> result = manager.getTop5Customer(importId);
			for (Map<String, Object> item : result) {
				CustomerInfo info = new CustomerInfo();
				info.id = Util.str2Int(item.get("CustomerId"));
				info.type = 1;
				info.name = (String)item.get("Name");
				info.parentId = Util.str2Int(item.get("ParentCustomerId"));
				info.parentName = (String)item.get("ParentCustomerName");
				sampleItems.add(info);
			}
			
		} catch (DBException e) {
			// Errors are only printed, so the JSP gets whatever samples were added before the
			// failure.
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The attribute names here must match the ones customer_import_result.jsp reads.
		request.setAttribute("sampleItems", sampleItems);
		
		request.setAttribute("importId", importId);
		request.setAttribute("successNum", successNum);
		request.setAttribute("existNum", existNum);
		request.setAttribute("errorNum", errorNum);
		
		
		request.getRequestDispatcher("/customer_import_result.jsp").forward(request, response);
		
	}

}
