/*
 * Holds one customer record, either a company or a person, together with its extension entries,
 * tags and sharing list. It decides whether a logged-in user may view or modify the record. The
 * checks go in order: company match, visibility, the owner id in permissionsId, admin flags, and
 * finally the group of the owner, found in a supplied user list. It also builds the display string
 * of the owner and shared users from that same list.
 */
package com.evberel.bean;

import com.evberel.config.Const;
import com.evberel.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CustomerInfo {
	
	public int id = 0;
	public String name = null;
	public String parentName = null;
	public int parentId = 0;
	public String note = null;	
	public int visible = 1;
	public int parentVisible = 1;
	public String title = null;
	/**
	 * Holds a User.userId, so it is compared against userId to find the owning user in both right
	 * checks and in the name lookup.
	 */
	public String permissionsId = null;
	public String parentPermissionsId = null;
	public String imgPath = null;

	/**
	 * isCompany and isPeople compare this against the Const type values.
	 */
	public int type = -1;
	
	public String createUserId = null;
	public int companyId = 0;
	public int categoryId = 0;
	
	public String assignDate = null;
	
	public List<CustomerExtInfo> extInfos = new ArrayList<CustomerExtInfo>();
	public List<Tag> tags = new ArrayList<Tag>();
	
	/**
	 * Comma-separated user ids that share this record; an empty or blank string means no sharing.
	 */
	public String shareUserIds = "";
	public int shareGroupId = -1;
	
	public CustomerInfo() {
		
	}
	
	public void addExtInfo(CustomerExtInfo ei) {
		extInfos.add(ei);
	}
	
	public void addTag(Tag t) {
		tags.add(t);
	}
	
	/**
	 * Returns the first extension entry with a matching type, or null when none matches or the
	 * list is null.
	 */
	public CustomerExtInfo getExtInfo(int type) {
		if (extInfos == null) {
			return null;
		}			
		for (CustomerExtInfo ei : extInfos) {
			if (ei.type == type)
				return ei;
		}
		return null;
	}
	

	/**
	 * Finds the owner in the users list to learn the owner's group; returns -1 for a null or empty
	 * list, or when the owner is absent.
	 */
	private int getPermissionsIdGroupId(List<User> users) {
		if (users == null || users.size() == 0) {
			return -1;
		}
		
		for (User u : users) {
			if (u.userId.equals(permissionsId)) {
				return u.groupId;
			}
		}
		return -1;
	}
	
	/**
	 * Order matters: after the company check, the attached-person check runs first, so even
	 * admins cannot modify such a record.
	 */
	public boolean hasModifyRight(User loginUser, List<User> users) {
		// A customer of another company is rejected before any visibility or admin rule is
		// consulted.
		if (loginUser.companyId != this.companyId) {
			return false;
		}
		// a person attached to a company cannot be modified on its own
		if (this.type == Const.TYPE_PEOPLE && this.parentId > 0) {
			return false;
		}		
		
		if (this.visible == Const.VISIBLE_EVERYONE) {
			return true;
		}		
		if (loginUser.userId.equals(this.permissionsId)) {
			return true;
		}
		if (loginUser.isAdmin) {
			return true;
		}		
		
		// A group admin may modify only records whose owner, looked up in users, is in the admin's
		// own group.
		if (loginUser.isGroupAdmin && loginUser.groupId == getPermissionsIdGroupId(users)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Another company's customer is never shown. Admins pass before any visibility check; shared
	 * users are matched as entries of a comma-separated id list.
	 */
	public boolean hasViewRight(User loginUser, List<User> users) {
		if (loginUser.companyId != this.companyId) {
			return false;
		}
		if (loginUser.isAdmin) {
			return true;
		}	
		if (this.visible == Const.VISIBLE_EVERYONE) {
			return true;
		}	
		if (loginUser.userId.equals(this.permissionsId)) {
			return true;
		}
		
		// Example: shareUserIds "u1,u2" splits into two ids, so a login user u2 passes here even
		// though u2 is not the owner.
		if (shareUserIds != null 
				&& shareUserIds.trim().length() > 0
				&& Util.isInArray(shareUserIds.split(","), loginUser.userId)) {
			return true;
		}

		// Users who are not group admins and failed every earlier rule are denied without the
		// group lookup.
		if (!loginUser.isGroupAdmin) {
			return false;
		}
		
		
		int groupId = getPermissionsIdGroupId(users);
		if (groupId == loginUser.groupId) {
			return true;
		}
		
		return false;
		
	}
	
	
	
	/**
	 * Starts with the owner's name, then appends each shared user's name after ", ". Shared ids
	 * that resolve to an empty name are skipped. A null or empty users list gives "".
	 */
	public String getPermissionsUserName(List<User> users, String loginUserId) {
		if (users == null || users.size() == 0) {
			return "";
		}
		
		StringBuffer userNames = new StringBuffer();
		
		userNames.append(this.getUserName(users, permissionsId, loginUserId));
		
		if (this.shareUserIds == null || this.shareUserIds.length() == 0) {
			return userNames.toString();
		}
		
		// Blank entries, as in "u1,,u2", are skipped before lookup.
		for (String id : this.shareUserIds.split(",")) {
			if (id.trim().length() == 0) {
				continue;
			}
			
			String n = this.getUserName(users, id, loginUserId);
			
			if (n.length() > 0) {
				userNames.append(", ").append(n);
			}
		}
		
		
		return userNames.toString();
	}
	
	/**
	 * The login id is compared first, so the current user is shown by the fixed literal and not by
	 * name; an id not found in users yields "".
	 */
	private String getUserName(List<User> users, String userId, String loginUserId) {
		if (loginUserId.equals(userId)) {
			return "我";
		}
		
		for (User u : users) {
			if (userId.equals(u.userId)) {
				return u.name;
			}
		}
		
		return "";
	}
	
	
	public boolean isCompany() {
		if (this.type == Const.TYPE_COMPANY) {
			return true;
		}
		return false;
	}
	
	
	public boolean isPeople() {
		if (this.type == Const.TYPE_PEOPLE) {
			return true;
		}
		return false;
	}
	
}
