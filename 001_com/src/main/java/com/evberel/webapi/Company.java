/*
 * Routes logged-in GET requests under the "/company" tag key to company-specific handlers, falling
 * back to the parent servlet for everything else. doGet redirects users who are not logged in to
 * /signin, then branches on how many URL segments ParameterUtil extracts. One segment selects name
 * checks, search results, the captcha image or business archives. Two or three segments select the
 * duplicates page, the new-person and new-deal forms, or a merge. The get*Action overrides below
 * supply the company actions that the parent class asks for.
 */
package com.evberel.webapi;

import com.evberel.bean.CaptchaEntity;
import com.evberel.bean.User;
import com.evberel.businessarchives.CaptchaEntityManager;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddUpdateCompany;
import com.evberel.webapi.sub.CheckCompanyNameIsExist;
import com.evberel.webapi.sub.ConfirmDestroyCustomer;
import com.evberel.webapi.sub.DeleteCustomer;
import com.evberel.webapi.sub.ListSearchEngineResult;
import com.evberel.webapi.sub.MergeCustomer;
import com.evberel.webapi.sub.ShowCompany;
import com.evberel.webapi.sub.ShowCompanyBusinessArchives;
import com.evberel.webapi.sub.ShowNewCompany;
import com.evberel.webapi.sub.ShowUpdateCompany;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Company extends AbstractHttpServlet {
	private static final long serialVersionUID = -8764530014351862906L;
    /**
     * Used only to log SQL and DB failures while the new-person form is being prepared.
     */
    private static Logger logger = Logger.getLogger(Company.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The login check runs before any routing, so even the captcha image needs a logged-in
		// user.
		if (!this.checkLogin(request)) {
			response.sendRedirect(request.getContextPath() + "/signin");
			return;
		}
		
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, this.getTagkey());
		// A null segment array skips every branch here and goes straight to the parent.
		if ( param != null && param.length == 1 ) {
			if ( "checkCompanyName".equals(param[0]) ) {
				AbstractAction action = new CheckCompanyNameIsExist(this);
				try {
					// Only NotFoundException is turned into an error-page forward; other
					// exceptions from the action leave doGet.
					action.parse(request, response);
				} catch ( NotFoundException e ) {
					request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				}
				return;
			} else if ( "searchEngine".equals(param[0]) ) {
				ListSearchEngineResult action = new ListSearchEngineResult(this);
				try {
					action.parse(request, response);
				} catch ( NotFoundException e ) {
					request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				}
				return;
			} else if ( "captcha".equals(param[0]) ) {
				// the Guangzhou registry's captcha image, for the business archives lookup
				CaptchaEntity captcha = CaptchaEntityManager.getInstance().get(CaptchaEntityManager.GUANGZHOU,
						"1".equals(request.getParameter("reget")));
				// With no captcha the response is returned empty, with no content type set.
				if ( captcha != null ) {
					response.setContentType("image/png");
					response.getOutputStream().write(captcha.image);
				}
				return;
			} else if ( "businessArchives".equals(param[0]) ) {
				ShowCompanyBusinessArchives action = new ShowCompanyBusinessArchives(this);
				try {
					action.parse(request, response);
				} catch ( NotFoundException e ) {
					request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				}
				return;
			}
		}
		
		if ( param != null && param.length == 2 ) {
			if ( "duplicates".equals(param[1]) ) {
				// The parsed id is used for the lookup, while the raw segment string goes into the
				// "id" attribute.
				int id = Util.str2Int(param[0]);
				
				request.setAttribute("id", param[0]);
				// "0" tells the duplicates page that the record is a company, not a person.
				request.setAttribute("isPerson", "0");
				
				CustomerManager mgr = new CustomerManager();
				
				Object[] result = mgr.getName(id);
				
				// A null name result means the id matched no record, so the error page is shown
				// instead.
				if ( result == null ) {
					request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
					return;
				}
				
				request.setAttribute("name", result[0]);
				
		    	request.getRequestDispatcher("/customer_duplicates.jsp").forward(request, response);
		    	return;
			}
		}
		
		if ( param != null && param.length == 3 ) {
			// An empty first segment skips all three-segment routes and leaves the request to the
			// parent.
			if ( param[0] != null
						&& param[0].length() > 0 ) {
				if ( "people".equals(param[1]) && "new".equals(param[2]) ) { 
					CustomerManager mgr = new CustomerManager();
					CustomerFieldManager cfm = new CustomerFieldManager();
					User user = super.getLoginUser(request);
					
					int id = Util.str2Int(param[0]);
					// Failures here are only logged, and the form is still forwarded, possibly
					// without the company name or the fields.
					try {
						Object[] result = mgr.getName(id);
						
						// An unmatched id still shows the form, just without any company
						// attributes.
						if ( result != null ) {
							request.setAttribute("companyId", param[0]);
							request.setAttribute("companyName", result[0]);
						}
						
						// Custom fields are scoped to the logged-in user's companyId.
						List<Map<String, Object>> fields = cfm.list(user.companyId, Const.CUSTOMER_FIELD_TYPE_PEOPLE);
						request.setAttribute("fields", fields);
					} catch (SQLException e) {
						logger.warn(e);
					} catch (DBException e) {
						logger.warn(e);
					}
					
					request.getRequestDispatcher("/people_new.jsp").forward(request, response);
					return;
				} else if ( "deals".equals(param[1]) && "new".equals(param[2]) ) {
					CustomerManager mgr = new CustomerManager();
					
					int id = Util.str2Int(param[0]);
					Object[] result = mgr.getName(id);
					
					// As with the people form, an unknown id still forwards to the form, only
					// without the customer attributes.
					if ( result != null ) {
						request.setAttribute("customerId", param[0]);
						request.setAttribute("customerName", result[0]);
						// The company type is passed to the deal form together with the company id
						// and name.
						request.setAttribute("customerType", Const.TYPE_COMPANY);
					}
					
					request.getRequestDispatcher("/deal_new.jsp").forward(request, response);
					return;
				} else if ( "duplicates".equals(param[1]) ) {
					int oldId = Util.str2Int(param[0]);
					// The first segment becomes oldId and the third becomes newId; false selects
					// the company variant, matching isPerson "0".
					int newId = Util.str2Int(param[2]); 
					MergeCustomer action = new MergeCustomer(this, oldId, newId, false);
					try {
						action.parse(request, response);
					} catch ( NotFoundException e ) {
						request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
					}
					return;
				}
			}
		}
		
		// Unmatched names and any other segment count are handled by the parent's generic
		// dispatch.
		super.doGet(request, response);
	}
	
	@Override
	protected AbstractAction getAddAction() {
		return new AddUpdateCompany(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		// false is passed here, as it is to MergeCustomer and ConfirmDestroyCustomer in this
		// class.
		return new DeleteCustomer(this, id, false);
	}

	@Override
	protected String getTagkey() {
		// Passed with the request URI to ParameterUtil to extract the path segments this class
		// branches on.
		return "/company";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		// The same action class as add; the id argument makes it an update.
		return new AddUpdateCompany(this, id);
	}


	@Override
	protected AbstractAction getShowAddPageAction() {
		return new ShowNewCompany(this);
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return new ShowCompany(this, id);
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return new ShowUpdateCompany(this, id);
	}


	@Override
	protected AbstractAction getListAction() {
		// This servlet supplies no list action to the parent.
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return new ConfirmDestroyCustomer(this, id, false);
	}

}
