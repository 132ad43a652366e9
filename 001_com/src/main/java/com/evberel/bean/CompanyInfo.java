/*
 * Holds a company's user list and its group, category and tag tables, each table row being a map
 * of column names to values, and answers lookups against them. Each lookup scans its list in order
 * and returns the first match, so a duplicated id resolves to the earliest entry. Name lookups
 * return null when their list is unset or nothing matches, and getGroupId and isAdminUser return 0
 * or false in those cases.
 */
package com.evberel.bean;

import com.evberel.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompanyInfo {

	public int id = -1;
	public List<User> users = null;
	public List<Map<String, Object>> groups = null;
	public List<Map<String, Object>> taskCategorys = null;
	public List<Map<String, Object>> dealCategorys = null;
	public List<Map<String, Object>> customerCategorys = null;
	public List<Map<String, Object>> noteDefaultWords = null;
	public List<Map<String, Object>> tags = null;
	
	
	public CompanyInfo() {
	}
	
	public String getDealCategoryName(int dealCategoryId) {
		if (dealCategorys == null) {
			return null;
		}
		
		for (Map<String, Object> r : dealCategorys) {
			// The row id goes through Util.str2Int before comparing, whereas getGroupName below
			// casts its GroupId straight to Integer.
			if (Util.str2Int(r.get("DealCategoryId")) == dealCategoryId) {
				return (String)r.get("DealCategoryName");
			}
		}
		
		return null;
	}
	
	public String getCustomerCategoryName(int categoryId) {
		if (customerCategorys == null) {
			return null;
		}
		
		for (Map<String, Object> r : customerCategorys) {
			if (Util.str2Int(r.get("CategoryId")) == categoryId) {
				return (String)r.get("CategoryName");
			}
		}
		
		return null;
	}
	
	public boolean isAdminUser(String id) {
		if (id == null || id.length() == 0) {
			return false;
		}

		if (users == null || users.size() == 0) {
			return false;
		}
		
		for (User u : users) {
			if (u.userId.equals(id)) {
				return u.isAdmin;
			}
		}
		
		return false;
	}
	
	public String getGroupName(User user) {
		if (user == null)
			return null;
		
		// A groupId of 0 is treated as no group, so no name is looked up.
		if (user.groupId == 0) {
			return null;
		}
		
		if (groups == null || groups.size() == 0) {
			return null;
		}
		
		for (Map<String, Object> g : groups) {
			int id = (Integer)g.get("GroupId");
			if (id == user.groupId) {
				return (String)g.get("GroupName");
			}
		}
		
		return null;
	}
	
	public int getGroupId(String userId) {
		if (userId == null || userId.length() == 0) {
			return 0;
		}

		if (users == null || users.size() == 0) {
			return 0;
		}
		
		for (User u : users) {
			if (u.userId.equals(userId)) {
				return u.groupId;
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Collects every user whose groupId equals the argument. A negative id returns null, while a
	 * valid id with no members gives an empty list.
	 */
	public List<String> getGroupUsersId(int groupId) {
		if (groupId < 0) {
			return null;
		}
		
		List<String> usersId = new ArrayList<String>();
		
		for (User u : this.users) {
			if (u.groupId == groupId) {
				usersId.add(u.userId);
			}
		}
		
		return usersId;
	}
	
}
