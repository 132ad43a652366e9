/*
 * Builds a customer spreadsheet download for the login user's company. It reads filter settings
 * from the "party_filters" cookie, loads the matching customers and labels each row with its
 * owner. It then merges in contact details and custom-field values, fetched in batches, and writes
 * an XLS whose columns come from Config and the company's custom fields. parseParameters turns the
 * cookie into a key/value map and also appends three-part keys to the filters field, which the
 * customer query reads, so it must run before getList. The ext-info helpers share the result list
 * and a CustomerId-to-row map. The keys they write (Phone_0, ExtInfo_7, ...) must match the
 * headsKey names built afterwards.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.config.Config;
import com.evberel.config.Const;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ExcelUtil;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExportCustomer extends AbstractAction {
	private static Logger logger = Logger.getLogger(ExportCustomer.class
			.getName());
	/**
	 * Extra query conditions of the form {a, b, value}, appended by parseParameters and passed to
	 * CustomerManager.getList.
	 */
	private List<String[]> filters = new ArrayList<String[]>();

	public ExportCustomer(AbstractHttpServlet httpServlet) {
		super(httpServlet);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		response.setContentType("application/force-download"); // set mime type,
																// this will
																// force
																// browser to
																// download xls
																// file
		response.addHeader("content-disposition", "filename=contacts.xls");
		// parseParameters returns an empty map for a missing or blank cookie value, so every
		// parameters.get below then yields null.
		Cookie[] cookies = request.getCookies();
		String filter = Util.getCookieValue(cookies, "party_filters");
		Map<String, String> parameters = parseParameters(filter);
		int visible = Util.getURLIntParameter(parameters.get("Visible"));
		User loginUser = this.getLoginUser(request);
		// The base class derives the permission filter from the login user together with the owner
		// id requested in the cookie.
		String permissionsId = super.getPermissionsIdFilter(loginUser, Util.getURLParameter(parameters
				.get("PermissionsId")));
		CompanyInfo company = super.getCompany(loginUser.companyId);
		int groupId = Util.getURLIntParameter(parameters.get("GroupId"));
		String tagIds = Util.getURLParameter(parameters.get("TagIds"));
		String categoryIds = Util
				.getURLParameter(parameters.get("CategoryIds"));
		int customerType = Util
				.getURLIntParameter(parameters.get("CustomerType"));
		int notContactType = Util.getURLIntParameter(parameters
				.get("NotContactType"));

		CustomerManager manager = new CustomerManager();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			// filters has already been filled by parseParameters above, so the extra cookie
			// conditions reach this query.
			result = manager.getList(loginUser.companyId, categoryIds, visible,
					permissionsId, groupId, tagIds, customerType,
					notContactType, filters, 0, 0);

			// <customerId, index in result>
			Map<Integer, Integer> customerIdIndex = new HashMap<Integer, Integer>();
			CustomerFieldManager customerFieldManager = new CustomerFieldManager();
			try {
				// If loading fails, customerFileds keeps its earlier value (initially an empty
				// list), and no custom-field columns are added to the sheet.
				this.customerFileds = customerFieldManager.listAll(loginUser.companyId);
			} catch (SQLException e) {
				logger.warn("get all customer ext field failed", e);
			}
			
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < result.size(); i++) {
				Map<String, Object> customer = result.get(i);
				// Rows visible to everyone, or with no owner, get the fixed public-data label.
				// Other rows get the owner's name from the company user list, which is null when
				// no user matches.
				if (Util.str2Int(customer.get("Visible")) == Const.VISIBLE_EVERYONE) {
					customer.put("PermissionsName", "公共数据");
				} else {
					if (customer.get("PermissionsId") == null) {
						customer.put("PermissionsName", "公共数据");
					} else {
						String currentPermissionsId = (String) customer
								.get("PermissionsId");

						customer.put("PermissionsName",
								getUserName(company, currentPermissionsId));
					}
				}
				// Records each row's position so that ext-info rows, which come back keyed only by
				// CustomerId, can be routed to the right customer map.
				customerIdIndex.put(
						Util.str2Int(customer.get("CustomerId")), i);
				ids.add(customer.get("CustomerId").toString());
				// Ids are sent in batches of ten, and getCustomerExtInfo clears the list after
				// each batch. With 23 customers, batches run after rows 10 and 20, and the last 3
				// ids are handled after the loop.
				if (ids.size() >= 10) {
					getCustomerExtInfo(ids, manager, result, customerIdIndex);
				}
			}
			if (ids.size() > 0) {
				getCustomerExtInfo(ids, manager, result, customerIdIndex);
			}

		} catch (DBException e) {
			logger.warn("get all customers from db failed", e);
		}

		List<String> heads = new ArrayList<String>();
		List<String> headsKey = new ArrayList<String>();
		heads.add("名称");
		headsKey.add("Name");
		heads.add("职位");
		headsKey.add("Title");
		heads.add("客户分类");
		headsKey.add("CategoryName");
		heads.add("所属员工");
		headsKey.add("PermissionsName");
		// Each heads entry pairs with the headsKey at the same index. The number in a key such as
		// Phone_i is the position of the type in the Config array, which is the same index
		// fillExtInfo uses. For example, phoneType {"A","B"} yields columns Phone_0 and Phone_1.
		int i = 0;
		Config config = Config.getInstance();
		String[] phoneType = config.phoneType;
		for (String type : phoneType) {
			heads.add("电话-" + type);
			headsKey.add("Phone_" + i);
			i++;
		}
		
		String[] emailType = config.emailType;
		i = 0;
		for (String type : emailType) {
			heads.add("邮箱-" + type);
			headsKey.add("Email_" + i);
			i++;
		}

		String[] imType = config.imType;
		i = 0;
		for (String type : imType) {
			heads.add("聊天工具-" + type);
			headsKey.add("IM_" + i);
			i++;
		}

		String[] weiboType = config.weiboType;
		i = 0;
		for (String type : weiboType) {
			heads.add("微博-" + type);
			headsKey.add("Weibo_" + i);
			i++;
		}

		String[] websiteType = config.websiteType;
		i = 0;
		for (String type : websiteType) {
			heads.add("网站-" + type);
			headsKey.add("Website_" + i);
			i++;
		}

		String[] addressType = config.addressType;
		i = 0;
		for (String type : addressType) {
			heads.add("地址-" + type);
			headsKey.add("Address_" + i);
			i++;
		}
		
		heads.add("简介");
		headsKey.add("Note");
		
		// Custom fields become columns keyed ExtInfo_<CustomerFieldId>. fillExtInfo's default
		// branch writes ExtInfo_<Type>, so a value appears only in the column whose field id
		// equals its Type.
		for (Map<String, Object> field : this.customerFileds) {
			int fieldType = Util.str2Int(field.get("FieldType"));
			if (!isShowFiled(customerType, fieldType)) {
				continue;
			}
			
			String fieldName = (String) field.get("CustomerFieldName");
			heads.add(fieldName);
			headsKey.add("ExtInfo_" + field.get("CustomerFieldId"));
		}

		ExcelUtil.export("客户信息", heads.toArray(new String[] {}), headsKey
				.toArray(new String[] {}), result, null, response
				.getOutputStream());
	}

	/**
	 * if a field can show filter by type, show type is include type.
	 * 
	 * @param customerType
	 * @param showInType
	 * @return
	 */
	private boolean isShowFiled(int customerType, int showInType) {
		// With no customer type selected, every field is shown. Otherwise a field marked for all
		// types is shown, a people or company field is shown only for the matching customer type,
		// and any other customer type hides the field.
		if (customerType == Const.TYPE_NONE) {
			return true;
		}

		if (showInType == Const.CUSTOMER_FIELD_TYPE_ALL) {
			return true;
		} else if (customerType == Const.TYPE_PEOPLE) {
			if (showInType == Const.CUSTOMER_FIELD_TYPE_PEOPLE) {
				return true;
			} else {
				return false;
			}
		} else if (customerType == Const.TYPE_COMPANY) {
			if (showInType == Const.CUSTOMER_FIELD_TYPE_COMPANY) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * A linear scan of the company's users. It returns null when company is null, when no userId
	 * matches, or when userId is null, because equals(null) is false.
	 */
	private String getUserName(CompanyInfo company, String userId) {
		if (company == null) {
			return null;
		}
		for (User u : company.users) {
			if (u.userId.equals(userId)) {
				return u.name;
			}
		}

		return null;
	}

	/**
	 * Joins the ids with commas, so ["3","8"] becomes "3,8" once the trailing comma is cut. The
	 * list must be non-empty, and both callers ensure it is. Any exception is logged and that
	 * batch gets no ext info, but ids is cleared in every case so the next batch starts empty.
	 */
	private void getCustomerExtInfo(List<String> ids, CustomerManager manager,
			List<Map<String, Object>> result,
			Map<Integer, Integer> customerIdIndex) {
		StringBuffer customerIds = new StringBuffer();
		for (String id : ids) {
			customerIds.append(id).append(",");
		}
		String tmp = customerIds.toString();
		tmp = tmp.substring(0, tmp.length() - 1);

		try {
			List<Map<String, Object>> extInfos = manager
					.getCustomerAllExtInfo(tmp);

			
			fillExtInfo(result, extInfos, customerIdIndex);

		} catch (Exception e) {
			logger.warn("get customers ext info failed", e);
		}

		ids.clear();
	}

	/**
	 * Each ext-info row is placed into its customer's map under a column key. Phone, email,
	 * website, weibo and address match their Config type list against Info2, while IM matches
	 * against Info3. A subtype found in no list is dropped. A later row with the same key
	 * overwrites an earlier one.
	 */
	private void fillExtInfo(List<Map<String, Object>> result,
			List<Map<String, Object>> extInfos,
			Map<Integer, Integer> customerIdIndex) {
		if (extInfos == null || extInfos.size() == 0) {
			return;
		}

		for (Map<String, Object> extInfo : extInfos) {
			int id = Util.str2Int(extInfo.get("CustomerId"));
			Integer idx = customerIdIndex.get(id);
			// Rows whose CustomerId was never recorded in the index map are skipped.
			if (idx == null || idx < 0 || idx > result.size()) {
				continue;
			}

			Map<String, Object> customer = result.get(idx);
			if (customer == null) {
				continue;
			}
			int type = Util.str2Int(extInfo.get("Type"));
			String value = (String) extInfo.get("Info1");
			String extValue = (String) extInfo.get("Info2");
			String info3 = (String) extInfo.get("Info3");
			Config config = Config.getInstance();
			switch (type) {
			case Const.CUSTOMER_EXT_INFO_TYPE_PHONE:
				for (int i = 0; i < config.phoneType.length; i++) {
					if (config.phoneType[i].equals(extValue)) {
						customer.put("Phone_" + i, value);
						break;
					}
				}

				break;

			case Const.CUSTOMER_EXT_INFO_TYPE_EMAIL:
				for (int i = 0; i < config.emailType.length; i++) {
					if (config.emailType[i].equals(extValue)) {
						customer.put("Email_" + i, value);
						break;
					}
				}

				break;

			case Const.CUSTOMER_EXT_INFO_TYPE_IM:
				for (int i = 0; i < config.imType.length; i++) {
					if (config.imType[i].equals(info3)) {
						customer.put("IM_" + i, value);
						break;
					}
				}

				break;
			case Const.CUSTOMER_EXT_INFO_TYPE_WEBSITE:
				for (int i = 0; i < config.websiteType.length; i++) {
					if (config.websiteType[i].equals(extValue)) {
						customer.put("Website_" + i, value);
						break;
					}
				}

				break;

			case Const.CUSTOMER_EXT_INFO_TYPE_WEIBO:
				for (int i = 0; i < config.weiboType.length; i++) {
					if (config.weiboType[i].equals(extValue)) {
						customer.put("Weibo_" + i, value);
						break;
					}
				}

				break;

			case Const.CUSTOMER_EXT_INFO_TYPE_ADDRESS:
				for (int i = 0; i < config.addressType.length; i++) {
					if (config.addressType[i].equals(extValue)) {
						customer.put("Address_" + i, value);
						break;
					}
				}

				break;

			default:
				// Any type other than the named contact types is treated as a custom-field id and
				// stored under ExtInfo_<type>.
				customer.put("ExtInfo_" + type, value);
				break;

			}

		}

	}

	/**
	 * The whole cookie value is URL-decoded once, then split on '&' and '=', and each value is
	 * decoded again. A pair must split into exactly two parts, so "a=b=c" is skipped, and so is
	 * "a=" because split drops the trailing empty part.
	 */
	private Map<String, String> parseParameters(String filter) {
		if (filter == null || filter.trim().length() == 0) {
			return new HashMap<String, String>();
		}

		try {
			filter = URLDecoder.decode(filter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn("decode filter failed" + filter, e);
			return new HashMap<String, String>();
		}

		Map<String, String> parameters = new HashMap<String, String>();
		String[] split = filter.split("&");
		for (String tmp : split) {
			if (tmp.trim().length() == 0) {
				continue;
			}
			String[] arr = tmp.trim().split("=");
			if (arr.length != 2) {
				continue;
			}
			String key = arr[0].trim();
			String value;
			try {
				value = URLDecoder.decode(arr[1].trim(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.warn("decode filter failed" + arr[1].trim(), e);
				continue;
			}
			parameters.put(key, value);
			// keys of the form a_b_c become extra filters {a, b, value}
			if (key.contains("_")) {
				String[] splitValue = key.split("_");
				if (splitValue.length == 3) {
					this.filters.add(new String[] { splitValue[0],
							splitValue[1], value });

				}
			}
		}

		return parameters;
	}

	/**
	 * Custom field definitions of the company, loaded in parse and read when the header columns
	 * are built.
	 */
	List<Map<String, Object>> customerFileds = new ArrayList<Map<String, Object>>();

}
