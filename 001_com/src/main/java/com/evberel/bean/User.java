/*
 * Holds a logged-in user's company, group, permission flags and an integer-keyed map of per-user
 * settings. getCustomerPageSize reads the page size setting from that map and falls back to
 * Const.PAGE_SIZE.
 */
package com.evberel.bean;

import com.evberel.config.Const;
import com.evberel.util.Util;

import java.util.HashMap;
import java.util.Map;

public class User {

	public int companyId = -1;
	
	public String userId = null;
	public String name = null;
	public String email = null;
	public String imgPath = null;
	public boolean isAdmin = false;
	public boolean isCreater = false;
	public boolean canExport = false;
	public boolean canDelete = false;

	
	public int groupId = -1;
	public boolean isGroupAdmin = false;

	
	public Map<Integer, String> extInfo = new HashMap<Integer, String>();
	
	public int getCustomerPageSize() {
		if (extInfo == null || extInfo.size() == 0) {
			return Const.PAGE_SIZE;
		}
		
		Object value = extInfo.get(Const.USER_EXT_PAGESIZE);
		
		if (value == null) {
			return Const.PAGE_SIZE;
		}
		
		// A missing entry, or a stored value that converts to zero or below, falls back to the
		// default size.
		int i = Util.str2Int(value);
		
		if (i <= 0) {
			return Const.PAGE_SIZE;
		}			
			
		return i;
	}
	
	
	public User() {
		
	}
	
}
