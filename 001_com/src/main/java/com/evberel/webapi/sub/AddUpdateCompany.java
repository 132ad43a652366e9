/*
 * Handles the company create and edit form. It reads the company name, note, category, contact
 * entries and visibility from the request. New records go to CustomerManager.addCompany; existing
 * ones go to updateCompany, but only after the stored record's view and modify rights are checked.
 * It ends with a redirect to the company page, or back to the form when the name is blank. The id
 * field picks the branch and, after a create, holds the new record's id.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerExtInfo;
import com.evberel.bean.CustomerInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AddUpdateCompany extends AbstractAddUpdateCustomer {
	
	/**
	 * Record id from the URL, parsed by Util.str2Int. Zero or below means create. A successful
	 * create overwrites it with the new id, so this instance then refers to the created record.
	 */
	private int id = 0;
	
	public AddUpdateCompany(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	public AddUpdateCompany(AbstractHttpServlet servlet,String id) {
		super(servlet);
		this.id = Util.str2Int(id);
	}
	
	@Override
	public void parse(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, NotFoundException {
		User loginUser = super.getLoginUser(req);
		String userId = loginUser.userId;
		int companyId = loginUser.companyId;
		String companyName = Util.getURLParameter(req.getParameter("companyName"));
		// A name that is missing or only spaces saves nothing. The user is sent back to the blank
		// form (id <= 0) or to the existing company's page.
		if(companyName == null || companyName.trim().length() == 0){
			if(id <= 0){
				resp.sendRedirect(req.getContextPath() + "/company/new");
			}else{
				resp.sendRedirect(req.getContextPath() + "/company/" + id);
			}
			return;
		}
		String companyNote = Util.getURLParameter(req.getParameter("background"));
		int categoryId = Util.getURLIntParameter(req.getParameter("categoryId"));
		List<CustomerExtInfo> extInfos = new ArrayList<CustomerExtInfo>();
		addCustomerExtInfo(req,"phone",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_PHONE);
		addCustomerExtInfo(req,"email",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_EMAIL);
		addCustomerExtInfo(req,"im",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_IM);
		addCustomerExtInfo(req,"website",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_WEBSITE);
		addCustomerExtInfo(req,"weibo",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_WEIBO);
		addCustomerExtInfo(req,"address",extInfos,Const.CUSTOMER_EXT_INFO_TYPE_ADDRESS);
		super.addCustomerFieldInfo(req, extInfos);
		int visible = Util.getURLIntParameter(req.getParameter("visible"));
		// These defaults cover every visible value other than VISIBLE_PERSON: no permission id and
		// a null share list. Only VISIBLE_PERSON reads permissionsId and joins the repeated
		// shareUserId values with commas, so ids 3 and 8 become "3,8".
		String permissionsId = "";
		String shareUserIds = null;
		if(visible == Const.VISIBLE_EVERYONE){
			//完全公开
		}else if (visible == Const.VISIBLE_PERSON){
			//部分公开
			permissionsId = Util.getURLParameter(req.getParameter("permissionsId"));
			shareUserIds = StringUtils.join(req.getParameterValues("shareUserId"),",");
		}
		CustomerManager manager = new CustomerManager();
		try {
			if(id<=0){
				//新建
				id = manager.addCompany(companyName,categoryId,companyNote,visible,permissionsId,shareUserIds,extInfos,userId,companyId);
				// A negative result marks a duplicate and carries the existing record's id. For
				// example, -42 redirects to /company/42?duplicate=1 instead of to a new record.
				if(id < 0){
					id = id*-1;
					resp.sendRedirect(req.getContextPath() + "/company/" + id + "?duplicate=1");
					return;
				}
			}else{
				
				//原来的可见性属性和修改权限取自数据库中的记录，看不到的客户不能修改
				CustomerInfo oldInfo = manager.getCustomerInfo(id, false);
				List<User> users = super.getCompany(companyId).users;
				if(oldInfo == null || !oldInfo.hasViewRight(loginUser, users)){
					throw new NotFoundException();
				}
				int oldVisible = oldInfo.visible;
				String oldPermissionsId = oldInfo.permissionsId;
				String oldShareUserIds = oldInfo.shareUserIds;
				int hasModifyRight = oldInfo.hasModifyRight(loginUser, users) ? 1 : 0;
				// Without modify right the submitted visibility fields are discarded and the
				// stored ones are written back. The name, note and contact entries are still
				// updated.
				if(hasModifyRight == 0){
					//如果用户没有修改权限那么就不能修改可见性属性
					visible = oldVisible;
					permissionsId = oldPermissionsId;
					shareUserIds = oldShareUserIds;
				}
				String deleteExtInfoIds = req.getParameter("deleteExtInfoIds");
				// Both the new and old permission and share values are passed, so the manager
				// receives each pair side by side. deleteExtInfoIds is passed on as the raw
				// request string.
				manager.updateCompany(id, companyName, categoryId, companyNote,hasModifyRight, visible, permissionsId, oldPermissionsId, shareUserIds, oldShareUserIds,extInfos,deleteExtInfoIds,userId,companyId);
			}
			resp.sendRedirect(req.getContextPath() + "/company/" + id);
		} catch (DBException e) {
			e.printStackTrace();
		}
	}
}
