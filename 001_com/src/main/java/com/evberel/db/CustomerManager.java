/*
 * Reads and writes customer records in T_Customer_Info and the tables attached to them: ext info
 * rows, share permission rows, tags, notes, deals and delete markers. Records form a two-level
 * tree. Type 0 rows act as parents, and Type 1 rows point at one through ParentCustomerId, with -1
 * meaning none; several methods copy a parent's Visible, PermissionsId or CategoryId down to its
 * children. Each method that reaches the database takes a connection from the ConnectionManager
 * singleton, issues its statements one after another through QueryRunner or GenKeyQueryRunner, and
 * closes the connection in a finally block. The list, count and bulk methods share one WHERE
 * fragment from getListCommonSQL and getFilterSQL, whose placeholders and params list must be
 * built in the same order. Failures are handled per method: many log the SQLException and return
 * 0, null or false, while others propagate it or rethrow it as DBException.
 */
package com.evberel.db;

import com.evberel.bean.CustomerExtInfo;
import com.evberel.bean.CustomerInfo;
import com.evberel.bean.Tag;
import com.evberel.config.Const;
import com.evberel.exception.CustomerIsExistException;
import com.evberel.exception.DBException;
import com.evberel.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.GenKeyQueryRunner;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

/**
 * Holds no instance fields, only the static logger, so every call works purely from its arguments
 * and the database.
 */
public class CustomerManager {
	private static Logger logger = Logger.getLogger(CustomerManager.class.getName());
	
	// Keeps only the integer entries of a comma separated id list so it can be put into SQL as is
	private static String toIdList(String ids) {
		StringBuilder list = new StringBuilder();
		// Example: " 3, x ,7" gives "3,7", because " x " fails to parse and is dropped; an input
		// made only of non-numbers produces nothing and falls through to the NULL case.
		for(String id: ids.split(",")) {
			try {
				int value = Integer.parseInt(id.trim());
				if(list.length() > 0) {
					list.append(",");
				}
				list.append(value);
			}
			catch (NumberFormatException e) {
				// not an id, skipped
			}
		}
		// Returning "NULL" keeps the caller's "IN (...)" valid SQL; IN (NULL) matches no row,
		// because a comparison with NULL is never true.
		if(list.length() == 0) {
			return "NULL";
		}
		return list.toString();
	}
	
	/**
	 * Removes what one import created: the ext rows of its customers, the customer rows tagged
	 * with importId, then the import record itself. Returns how many customer rows were deleted. A
	 * SQLException propagates to the caller after the connection is closed.
	 */
	public int clearImportCustomers(int importId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// Must run before the customer delete, because its subquery finds the customers
			// through ImportId in T_Customer_Info; once those rows are gone the subquery matches
			// nothing and the ext rows would stay.
			runner.update(conn, "DELETE FROM T_Customer_Ext_Info  WHERE CustomerId IN (SELECT CustomerId FROM T_Customer_Info WHERE ImportId = ?)", importId);
			int result = runner.update(conn, "DELETE FROM T_Customer_Info  WHERE ImportId = ?", importId);
			runner.update(conn, "DELETE FROM T_Import_Info WHERE ImportId = ?", importId);
			return result;
		} 
		finally {
			try {
				DbUtils.close(conn);
			}
			catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Creates a parent row (Type 0) named companyName and, if a person name is given, a Type 1
	 * child under it, both tagged with importId. Returns {parentId, personId}. When a parent with
	 * that name already exists in companyId, it is reused and only the person is added. Returns
	 * null after a logged SQLException.
	 */
	public int [] importCustomer(String companyName, int categoryId, String peopleName, String title, String companyNote, List<CustomerExtInfo> companyExtInfos, 
			List<CustomerExtInfo> peopleExtInfos, String userId, int companyId, int visible, String permissionsId, boolean isOverwrite, int importId) throws DBException, CustomerIsExistException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		int customerId;
		int parentCustomerId;
		try {
			QueryRunner lookupRunner = new QueryRunner();
			// ArrayHandler yields the first matching row's columns, or null when none match, so a
			// non-null result means the parent name is already taken in this companyId.
			Object[] result = lookupRunner.query(conn, "SELECT CustomerId, Visible, PermissionsId, CategoryId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ", new ArrayHandler(), companyId, companyName);
			if (result != null) {
				// An existing parent with no person to add would create nothing new, so the row is
				// rejected as a duplicate.
				if (peopleName == null || peopleName.trim().length() == 0) {
					throw new CustomerIsExistException();
				}
				parentCustomerId = Util.str2Int(result[0]);
				// The person inherits the existing parent's visibility, owner and category,
				// overriding the values passed in, so the child matches its parent.
				visible = Util.str2Int(result[1]);
				permissionsId = (String)result[2];
				categoryId = Util.str2Int(result[3]);
				
				// A person counts as a duplicate only under the same parent; the same name under
				// another parent is accepted.
				Object[] result2 =  lookupRunner.query(conn, "SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? AND Name = ? AND Type = 1 ", new ArrayHandler(), parentCustomerId, peopleName);
				if (result2 != null) {
					throw new CustomerIsExistException();
				}
				customerId = 0;
				GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CustomerId"});
		        // Person rows get Type 1, an empty note, LastNoteId -1 and the parent's id in
		        // ParentCustomerId.
		        runner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)",
		        		peopleName, 1, categoryId, title, "", visible, permissionsId, companyId, userId, userId, parentCustomerId, importId);
				// The generated CustomerId is read right after this insert, before any ext-info
				// insert runs through the same runner.
				customerId = ((Long)runner.getGeneratedKeys()).intValue();
				
				if(peopleExtInfos != null && peopleExtInfos.size() > 0) {
					for(CustomerExtInfo extInfo: peopleExtInfos) {
						runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
					}
				}
				// Both ids come back in the fixed order {parent, person}; callers read the array
				// by position.
				int [] customerIds = {parentCustomerId, customerId};
				return customerIds;
			}
			
			GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CustomerId"});
			// A new parent row gets Type 0, an empty title, ParentCustomerId -1 and the caller's
			// visibility, owner and category.
			runner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)",
					companyName, 0, categoryId, "", companyNote, visible, permissionsId, companyId, userId, userId, -1, importId);
			parentCustomerId = ((Long)runner.getGeneratedKeys()).intValue();
			
			if(companyExtInfos != null && companyExtInfos.size() > 0) {
				for(CustomerExtInfo extInfo: companyExtInfos) {
					runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, parentCustomerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
				}
			}
			
			// Stays 0 when no person name is given, so a parent-only row yields {parentId, 0}.
			customerId = 0;
			if(peopleName != null && peopleName.trim().length() > 0) {
				runner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)",
						peopleName, 1, categoryId, title, "", visible, permissionsId, companyId, userId, userId, parentCustomerId, importId);
				customerId = ((Long)runner.getGeneratedKeys()).intValue();
				
				if(peopleExtInfos != null && peopleExtInfos.size() > 0) {
					for(CustomerExtInfo extInfo: peopleExtInfos) {
						runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
					}
				}
			}
			int [] customerIds = {parentCustomerId, customerId};
			return customerIds;
		   
        } 
        catch (SQLException e) {
            // Errors are logged and reported as a null result instead of an exception.
            logger.warn("importCustomer", e);
            return null;
        }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }  
	}
	
	
	/**
	 * Reports whether a Type 0 row with exactly this name exists in companyId. A query failure is
	 * logged and yields false, the same answer as "not found".
	 */
	public boolean isExistCompanyName(int companyId, String name) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		try {
			QueryRunner lookupRunner = new QueryRunner();
			Object[] result = lookupRunner.query(conn, "SELECT CustomerId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ", new ArrayHandler(), companyId, name);
			if (result != null) {
				return true;
			}
			
	    } 
	    catch (SQLException e) {
	    	try {  
	    		conn.rollback();  
	        } 
	    	catch (SQLException e1) {  
	        	logger.warn("add customer failed", e1); 
	        }
	        logger.warn("add customer failed", e);
	    }
	    finally {
	    	try {
	    		DbUtils.close(conn);
	        }
	        catch (SQLException e) {
	        	logger.warn("close conn failed", e);
	        }
	    }  
	    return false;
	}
	
	
	/**
	 * Inserts a parent (Type 0) row with its ext-info and share rows and returns the new id. If a
	 * same-named parent already exists, its id is returned negated (existing row 42 gives -42), so
	 * the sign tells "already there" from "created". A return of 0 means a SQLException was
	 * logged.
	 */
	public int addCompany(String name, int categoryId, String note, int visible, String permissionsId, String shareUserIds, List<CustomerExtInfo> extInfos, String userId, int companyId) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		try {
			QueryRunner lookupRunner = new QueryRunner();
			Object[] result = lookupRunner.query(conn, "SELECT CustomerId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ", new ArrayHandler(), companyId, name);
			if (result != null) {
				int customerId = Util.str2Int(result[0]);
				return customerId * -1;
			}
			// Rows visible to everyone carry no owner, so any permissionsId passed in is blanked
			// before the insert.
			if (visible == Const.VISIBLE_EVERYONE) {
				permissionsId = "";
			}
			
			GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CustomerId"});
			runner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)",
					name, 0, categoryId, "", note, visible, permissionsId, companyId, userId, userId, -1, 0);
			// The key is read immediately after the insert, before the same runner runs the ext
			// and share inserts.
			int customerId = ((Long)runner.getGeneratedKeys()).intValue();
			
			if(extInfos != null && extInfos.size() > 0) {
				for(CustomerExtInfo extInfo: extInfos) {
					runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
				}
			}
			
			// Share rows go through the same connection. Their individual failures are logged
			// inside the helper and do not undo or abort the add.
			addCustomerShareInfo(conn, runner, customerId, shareUserIds, userId);
			
			return customerId;
		   
        } 
        catch (SQLException e) {
            logger.warn("add customer failed", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }  
		return 0;
	}
	
	
	/**
	 * Inserts a row of the given type under parentCustomerId, private to userId (Visible
	 * VISIBLE_PERSON, PermissionsId userId). The duplicate check looks only at Type 0 rows with
	 * the same name, whatever type is being added. A hit returns the negated existing id, as
	 * addCompany does.
	 */
	public int addCustomer(int parentCustomerId, String name, int type, List<CustomerExtInfo> extInfos, String userId, int companyId) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		try {
			QueryRunner lookupRunner = new QueryRunner();
			Object[] result = lookupRunner.query(conn, "SELECT CustomerId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ", new ArrayHandler(), companyId, name);
			if (result != null) {
				int customerId = Util.str2Int(result[0]);
				return customerId * -1;
			}
			
			GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CustomerId"});
			runner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,Visible,PermissionsId,LastNoteId) VALUES (?,?,?,?,?,NOW(),NOW(),?,?,?,-1)",
					name, type, companyId, userId, userId, parentCustomerId, Const.VISIBLE_PERSON, userId);
			int customerId = ((Long)runner.getGeneratedKeys()).intValue();
			
			if(extInfos != null && extInfos.size() > 0) {
				for(CustomerExtInfo extInfo: extInfos) {
					runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
				}
			}
			
			return customerId;
		   
        } 
        catch (SQLException e) {
            logger.warn("add customer failed", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }  
		return 0;
	}
	
	/**
	 * Renames one row, upserts its ext infos and deletes the listed ext rows. Returns the number
	 * of rows the rename matched (0 for an unknown id), or 0 after a logged SQLException.
	 */
	public int updateCustomer(int customerId, String name, List<CustomerExtInfo> extInfos, String deleteExtInfoIds, String userId, int companyId) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		try {
			QueryRunner runner = new QueryRunner();
			int count = runner.update(conn, "UPDATE T_Customer_Info SET Name = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?", name, userId, customerId);
			
			if(extInfos != null && extInfos.size() > 0) {
				for(CustomerExtInfo extInfo: extInfos) {
					// An ext entry with a positive id is an existing row and is updated in place,
					// keeping its Type. An id of 0 or less means a new row, inserted for this
					// customer.
					if(extInfo.id > 0) {
						runner.update(conn, "UPDATE T_Customer_Ext_Info SET Info1 = ?, Info2 = ?, Info3 = ?, Info4 = ? WHERE CustomerExtId = ?", extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4, extInfo.id);
					}
					else {
						runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
					}
				}
			}
			
			// deleteExtInfoIds is a comma-separated list. toIdList keeps only its integers, and a
			// list with none becomes IN (NULL), which deletes nothing.
			if(deleteExtInfoIds != null && deleteExtInfoIds.trim().length() > 0) {
				String deleteSQL = new StringBuilder("DELETE FROM T_Customer_Ext_Info WHERE CustomerExtId IN (")
				.append(toIdList(deleteExtInfoIds)).append(")").toString();
				runner.update(conn, deleteSQL);
			}
			
			return count;
		   
        } 
        catch (SQLException e) {
            logger.warn("update company", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }  
		return 0;
	}
	
	/**
	 * Replaces a row's share list. All share rows for customerId are deleted, then one row is
	 * inserted per non-blank id, owned by userId; "u1, ,u3" inserts u1 and u3. shareUserIds must
	 * not be null. A failing delete propagates, while a failing single insert is logged and the
	 * rest continue.
	 */
	private void updateCustomerShareInfo(Connection conn, QueryRunner runner, int customerId, String shareUserIds, String userId) throws SQLException {
		runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", customerId);
		String [] shareUserIdArray = shareUserIds.split(",");
		for(String shareUserId: shareUserIdArray) {
			if(shareUserId.trim().length() != 0) {
				try {
					runner.update(conn, "INSERT INTO T_Customer_Permissions_Info (CustomerId,OwnerUserId,ShareId,ShareType,CreateDate) VALUES (?,?,?,?,NOW())", customerId, userId, shareUserId.trim(), Const.SHARE_TYPE_USER);
				}
				catch (SQLException e) {
		            logger.warn("add customer share info failed", e);
		        }
			}
		}
	}
	
	/**
	 * Adds share rows without clearing existing ones; null or empty input does nothing. Each
	 * insert catches its own SQLException, so one bad id is logged and the others are still
	 * inserted.
	 */
	private void addCustomerShareInfo(Connection conn, QueryRunner runner, int customerId, String shareUserIds, String userId) {
		if(shareUserIds == null || shareUserIds.length() == 0) {
			return;
		}
		String [] shareUserIdArray = shareUserIds.split(",");
		for(String shareUserId: shareUserIdArray) {
			if(shareUserId.trim().length() != 0) {
				try {
						runner.update(conn, "INSERT INTO T_Customer_Permissions_Info (CustomerId,OwnerUserId,ShareId,ShareType,CreateDate) VALUES (?,?,?,?,NOW())", customerId, userId, shareUserId.trim(), Const.SHARE_TYPE_USER);
				}
				catch (SQLException e) {
		            logger.warn("add customer share info failed", e);
		        }
			}
		}
	}
	
	/**
	 * Updates a parent row. When hasModifyRight is 1, it also pushes the owner change to the
	 * children and rewrites the share list. Ext infos are then upserted and deleted as in
	 * updateCustomer. Returns the count from the first update, or 0 after a logged SQLException.
	 */
	public int updateCompany(int customerId, String name, int categoryId, String note, int hasModifyRight, int companyVisible, String permissionsId, String oldPermissionsId, String shareUserIds, String oldShareUserIds, List<CustomerExtInfo> extInfos, String deleteExtInfoIds, String userId, int companyId) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		try {
			QueryRunner runner = new QueryRunner();
			// The parent's own Visible and PermissionsId are written whatever hasModifyRight is;
			// only the cascade and the share changes are gated by it.
			int count = runner.update(conn, "UPDATE T_Customer_Info SET Name = ?, CategoryId = ?, Note = ?, Visible = ?, PermissionsId = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?", name, categoryId, note, companyVisible, permissionsId, userId, customerId);

			if(hasModifyRight == 1) {
				// Children are updated only when the owner string changes; a visibility change
				// with the same permissionsId does not reach them. Their AssignDate is stamped
				// too.
				if(permissionsId != null && !permissionsId.equals(oldPermissionsId)) {
					runner.update(conn, "UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ?, UpdateUserId = ?, UpdateDate = NOW(), AssignDate = NOW() WHERE ParentCustomerId = ?", companyVisible, permissionsId, userId, customerId);
				}
				
				// Switching to everyone-visible clears the share rows, but only when some were
				// listed before.
				if(companyVisible == Const.VISIBLE_EVERYONE && oldShareUserIds != null && oldShareUserIds.trim().length() > 0) {
					runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", customerId);
				}
				
				// The comparison is textual, so "u1,u2" against "u2,u1" counts as a change and
				// rewrites the same set through a delete and reinsert.
				if(shareUserIds != null && !shareUserIds.equals(oldShareUserIds)) {
					updateCustomerShareInfo(conn, runner, customerId, shareUserIds, userId);
				}
			}
			
			if(extInfos != null && extInfos.size() > 0) {
				for(CustomerExtInfo extInfo: extInfos) {
					if(extInfo.id > 0) {
						runner.update(conn, "UPDATE T_Customer_Ext_Info SET Info1 = ?, Info2 = ?, Info3 = ?, Info4 = ? WHERE CustomerExtId = ?", extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4, extInfo.id);
					}
					else {
						runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
					}
				}
			}
			
			if(deleteExtInfoIds != null && deleteExtInfoIds.trim().length() > 0) {
				String deleteSQL = new StringBuilder("DELETE FROM T_Customer_Ext_Info WHERE CustomerExtId IN (")
				.append(toIdList(deleteExtInfoIds)).append(")").toString();
				runner.update(conn, deleteSQL);
			}
			
			return count;
		   
        } 
        catch (SQLException e) {
            logger.warn("update company", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }  
		return 0;
	}
	
	/**
	 * Joins the ShareId values of a row's share entries into a comma-separated string, skipping
	 * null or blank ids. It opens its own connection, so when getCustomerInfo calls it, two
	 * connections are held at once. Returns "" for id <= 0, no connection, no rows, or a logged
	 * SQLException.
	 */
	private String getShareIds(int customerId) {
		if(customerId <= 0) {
			return "";
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return "";
		}
		QueryRunner runner = new QueryRunner();
		try {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> result = runner.query(conn, "SELECT ShareId FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", new MyMapListHandler(), customerId);
			if (result == null || result.size() == 0 || result.get(0) == null) {
				return "";
			}
			StringBuffer ids = new StringBuffer();
			for(Map<String, Object> item: result) {
				String id = (String)item.get("ShareId");
				if(id != null && id.trim().length() != 0) {
					if(ids.length() > 0) {
						ids.append(",");
					}
					ids.append(id);
				}
			}
			return ids.toString();
	    }
		catch (SQLException e) {
            logger.warn("get customer failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
		return "";
	}
	
	/**
	 * Loads one row into a CustomerInfo with its ext infos and, when hasTags is set, its tags. For
	 * a person under a parent, it also rewrites the stored Visible and PermissionsId to match the
	 * parent, so this read can write. Returns null for id <= 0, an unknown id, or a logged
	 * SQLException.
	 */
	public CustomerInfo getCustomerInfo(int id, boolean hasTags) throws DBException {
		if (id <= 0) {
			return null;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> result = runner.query(conn, "SELECT A.Name, A.CategoryId, A.Note, A.Visible, A.PermissionsId, A.ImgPath, A.CreateUserId, A.AssignDate, B.Name AS ParentCustomerName, A.ParentCustomerId, A.Title, A.Type, B.Visible AS ParentVisible, B.PermissionsId AS ParentPermissionsId, A.CompanyId FROM T_Customer_Info AS A LEFT JOIN T_Customer_Info AS B ON A.Type = 1 AND A.ParentCustomerId = B.CustomerId WHERE A.CustomerId = ?", new MyMapListHandler(), id);
			if (result == null || result.size() == 0 || result.get(0) == null) {
				return null;
			}
			CustomerInfo customer = new CustomerInfo();
			customer.type = Util.str2Int(result.get(0).get("Type"));
			customer.id = id;
			customer.categoryId = Util.str2Int(result.get(0).get("CategoryId"));
			customer.name = (String)result.get(0).get("Name");
			customer.parentName = (String)result.get(0).get("ParentCustomerName");
			customer.title = (String)result.get(0).get("Title");
			customer.parentId = Util.str2Int(result.get(0).get("ParentCustomerId"));
			customer.visible = Util.str2Int(result.get(0).get("Visible"));
			customer.permissionsId = (String)result.get(0).get("PermissionsId");
			// Share ids are loaded only for privately visible rows. Companies and people with no
			// parent (parentId -1) use their own share list; a person under a parent uses the
			// parent's list.
			if(customer.visible == Const.VISIBLE_PERSON) {
				if(customer.isCompany()) {
					customer.shareUserIds = getShareIds(customer.id);
				}
				else {
					if(customer.parentId == -1) {
						customer.shareUserIds = getShareIds(customer.id);
					}
					else {
						customer.shareUserIds = getShareIds(customer.parentId);
					}
				}
			}
			
			if(customer.isPeople()) {
				customer.parentVisible = Util.str2Int(result.get(0).get("ParentVisible"));
				customer.parentPermissionsId = (String)result.get(0).get("ParentPermissionsId");
				// Example: a parent with (VISIBLE_EVERYONE, "") and a child with (VISIBLE_PERSON,
				// "u2") differ, so the child is set to the parent's pair both in the table and in
				// the returned object.
				if(customer.parentId > 0 && (customer.parentVisible != customer.visible || !customer.parentPermissionsId.equals(customer.permissionsId))) {
					runner.update(conn, "UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ? WHERE CustomerId = ?", customer.parentVisible, customer.parentPermissionsId, customer.id);
					customer.visible = customer.parentVisible;
					customer.permissionsId = customer.parentPermissionsId;
				}
			}
			
			customer.createUserId = (String)result.get(0).get("CreateUserId");
			customer.companyId = Util.str2Int(result.get(0).get("CompanyId"));
			customer.note = (String)result.get(0).get("Note");
			customer.imgPath = (String)result.get(0).get("ImgPath");
			customer.assignDate = (String)result.get(0).get("AssignDate");
			// A row without an image gets a default avatar path chosen by its type.
			if(customer.imgPath == null || customer.imgPath.length() == 0) {
				if(customer.type == Const.TYPE_COMPANY) {
					customer.imgPath = "images/avatar_company.png";
				}
				else {
					customer.imgPath = "images/avatar_person.png";
				}
			}
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> result2 = runner.query(conn, "SELECT * FROM T_Customer_Ext_Info WHERE CustomerId = ? ORDER BY Type ASC, Info3 ASC, CreateDate ASC", new MyMapListHandler(), id);
			if(result2 != null) {
				for(int i = 0; i < result2.size(); ++i) {
					CustomerExtInfo info = new CustomerExtInfo();
					info.id = Util.str2Int(result2.get(i).get("CustomerExtId"));
					info.type = Util.str2Int(result2.get(i).get("Type"));
					info.info1 = (String)result2.get(i).get("Info1");
					info.info2 = (String)result2.get(i).get("Info2");
					info.info3 = (String)result2.get(i).get("Info3");
					info.info4 = (String)result2.get(i).get("Info4");
					customer.addExtInfo(info);
				}
			}
			
			if(hasTags) {
				// Tags are added in the order their links were created, oldest first.
				result2 = runner.query(conn, "SELECT B.TagId, B.TagName FROM T_Customer_Tag_Info AS A INNER JOIN T_Tag_Info AS B ON A.TagId = B.TagId WHERE A.CustomerId = ? ORDER BY A.CreateDate ASC", new MyMapListHandler(), id);
				if (result != null) {
					for  (Map<String, Object> tagInfo: result2) {
						Tag tag = new Tag();
						tag.id = Util.str2Int(tagInfo.get("TagId"));
						tag.name = (String)tagInfo.get("TagName");
						customer.addTag(tag);
					}
				}
			}
			return customer;
	    }
		catch (SQLException e) {
            logger.warn("get customer failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
		return null;
	}
	
	/**
	 * Returns the matching row's columns as an array whose element 0 is Name. Returns null for id
	 * <= 0, no row, no connection, or a logged SQLException.
	 */
	public Object[] getName(int id) {
		if (id <= 0) {
			return null;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}
		QueryRunner runner = new QueryRunner();
		try {
			Object[] result = runner.query(conn, "SELECT Name FROM T_Customer_Info WHERE CustomerId = ?", new ArrayHandler(), id);
			if (result == null || result.length == 0) {
				return null;
			}
			return result;
	    }
		catch (SQLException e) {
            logger.warn("get customer failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
		return null;
	}
	
	/**
	 * Inserts a person (Type 1). When companyName is given, the person is linked to the Type 0 row
	 * of that name, and that row is created first if it does not exist. Returns the new person id,
	 * or 0 after a logged SQLException.
	 */
	public int addPeople(String companyName, String name, String title, String note, int visible, String permissionsId, String shareUserIds, List<CustomerExtInfo> extInfos, String userId, int companyId) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		try {
			int belongCustomerId = -1;
			int categoryId = 0;
			if(companyName != null && companyName.trim().length() > 0) {
				QueryRunner lookupRunner = new QueryRunner();
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> result = lookupRunner.query(conn, "SELECT CustomerId, Visible, PermissionsId, CategoryId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ", new MyMapListHandler(), companyId, companyName);
				// An existing parent's visibility, owner and category replace the values passed
				// in, so the new person matches the parent.
				if (result != null && result.size() != 0) {
					belongCustomerId = Util.str2Int(result.get(0).get("CustomerId"));
					visible = Util.str2Int(result.get(0).get("Visible"));
					permissionsId = (String)result.get(0).get("PermissionsId");
					categoryId = Util.str2Int(result.get(0).get("CategoryId"));
				}
				else {
					belongCustomerId = -1;
				}
			}
			GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CustomerId"});
			// A parent created here uses the caller's visibility and owner with category 0, and it
			// receives the share list.
			if(belongCustomerId == -1 && companyName != null && companyName.trim().length() > 0) {
				runner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)",
						companyName, 0, categoryId, "", "", visible, permissionsId, companyId, userId, userId, -1, 0);
				belongCustomerId = ((Long)runner.getGeneratedKeys()).intValue();
				if(belongCustomerId > 0) {
					addCustomerShareInfo(conn, runner, belongCustomerId, shareUserIds, userId);
				}
			}
			
			
			runner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)",
					name, 1, categoryId, title, note, visible, permissionsId, companyId, userId, userId, belongCustomerId, 0);
			int customerId = ((Long)runner.getGeneratedKeys()).intValue();
			
			if(extInfos != null && extInfos.size() > 0) {
				for(CustomerExtInfo extInfo: extInfos) {
					runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
				}
			}
			
			// Shares are attached to the person only when it has no parent (-1). When the parent
			// already existed before this call, the given shareUserIds are not written anywhere.
			if(belongCustomerId == -1) {
				addCustomerShareInfo(conn, runner, customerId, shareUserIds, userId);
			}
			
			return customerId;
		   
        } 
        catch (SQLException e) {
            logger.warn("add people", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }  
		return 0;
	}
	
	
	/**
	 * Updates a person's fields and parent link, looking up or creating the parent by companyName,
	 * then handles shares and ext infos as updateCompany does. Returns the count from the person
	 * update, or 0 after a logged SQLException.
	 */
	public int updatePeople(int oldBelongCustomerId, String companyName, int customerId, String name, String title, String note, int hasModifyRight, int visible, String permissionsId, String oldPermissionsId, 
			String shareUserIds, String oldShareUserIds, List<CustomerExtInfo> extInfos, String deleteExtInfoIds, String userId, int companyId) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		try {
			// belongCustomerId starts at -1. The company lookup runs when the person had a company
			// or a company name is given; without a lookup the person ends up with no company
			// unless a new one is created below.
			int belongCustomerId = -1;
			int categoryId = 0;
			
			QueryRunner runner = new QueryRunner();
			boolean needRetSetCategoryId = false;
			// oldBelongCustomerId is compared with the initial -1, so the flag is set whenever the
			// person had a parent before or a company name is given. With the flag set, CategoryId
			// is rewritten as well.
			if(oldBelongCustomerId != belongCustomerId || (companyName != null && companyName.trim().length() > 0)) {
				needRetSetCategoryId = true;
				if(companyName != null && companyName.trim().length() > 0) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> result = runner.query(conn, "SELECT CustomerId, Visible, PermissionsId, CategoryId FROM T_Customer_Info WHERE CompanyId = ? AND Name = ? AND Type = 0 ", new MyMapListHandler(), companyId, companyName);
					if (result != null && result.size() != 0) {
						belongCustomerId = Util.str2Int(result.get(0).get("CustomerId"));
						visible = Util.str2Int(result.get(0).get("Visible"));
						permissionsId = (String)result.get(0).get("PermissionsId");
						categoryId = Util.str2Int(result.get(0).get("CategoryId"));
					}
					else {
						belongCustomerId = -1;
					}
				}
			}

			// Same rule as addPeople: a named parent that does not exist yet is inserted with the
			// person's visibility and owner and category 0, but here it gets no share rows.
			if(belongCustomerId == -1 && companyName != null && companyName.trim().length() > 0) {
				GenKeyQueryRunner keyRunner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CustomerId"});
				keyRunner.update(conn, "INSERT INTO T_Customer_Info (Name,Type,CategoryId,Title,Note,Visible,PermissionsId,CompanyId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,ParentCustomerId,ImportId,LastNoteId) VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),?,?,-1)",
						companyName, 0, categoryId, "", "", visible, permissionsId, companyId, userId, userId, -1, 0);
				belongCustomerId = ((Long)keyRunner.getGeneratedKeys()).intValue();
			}
			
			int count = 0;
			// Example: old parent 17 with an empty companyName sets the flag and skips the lookup,
			// so ParentCustomerId becomes -1 and CategoryId 0. Old parent -1 with an empty name
			// takes the second statement and leaves CategoryId as stored.
			if(needRetSetCategoryId) {
				count = runner.update(conn, "UPDATE T_Customer_Info SET Name = ?, Title = ?, Note = ?, Visible = ?, PermissionsId = ?, ParentCustomerId = ?, CategoryId = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?", 
						name, title, note, visible, permissionsId, belongCustomerId, categoryId, userId, customerId);
			}
			else {
				count = runner.update(conn, "UPDATE T_Customer_Info SET Name = ?, Title = ?, Note = ?, Visible = ?, PermissionsId = ?, ParentCustomerId = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ?", 
						name, title, note, visible, permissionsId, belongCustomerId, userId, customerId);
			}
			
			// Share handling here acts on the person row itself, not on its parent.
			if(hasModifyRight == 1) {
				if(visible == Const.VISIBLE_EVERYONE && oldShareUserIds != null && oldShareUserIds.trim().length() > 0) {
					runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", customerId);
				}
				
				if(shareUserIds != null && !shareUserIds.equals(oldShareUserIds)) {
					updateCustomerShareInfo(conn, runner, customerId, shareUserIds, userId);
				}
			}
			
			if(extInfos != null && extInfos.size() > 0) {
				for(CustomerExtInfo extInfo: extInfos) {
					if(extInfo.id > 0) {
						runner.update(conn, "UPDATE T_Customer_Ext_Info SET Info1 = ?, Info2 = ?, Info3 = ?, Info4 = ? WHERE CustomerExtId = ?", extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4, extInfo.id);
					}
					else {
						runner.update(conn, "INSERT INTO T_Customer_Ext_Info (CompanyId,CustomerId,Type,Info1,Info2,Info3,Info4,CreateDate) VALUES (?,?,?,?,?,?,?,NOW())", companyId, customerId, extInfo.type ,extInfo.info1, extInfo.info2, extInfo.info3, extInfo.info4);
					}
				}
			}
			
			if(deleteExtInfoIds != null && deleteExtInfoIds.trim().length() > 0) {
				String deleteSQL = new StringBuilder("DELETE FROM T_Customer_Ext_Info WHERE CustomerExtId IN (")
				.append(toIdList(deleteExtInfoIds)).append(")").toString();
				runner.update(conn, deleteSQL);
			}
			
			return count;
		   
        } 
        catch (SQLException e) {
            logger.warn("update people", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }  
		return 0;
	}
	
	/**
	 * Returns the rows whose ParentCustomerId is customerId, that is, the children of one parent,
	 * as column maps. A SQLException propagates after the connection is closed.
	 */
	public List<Map<String, Object>> getPeoples(int customerId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			
			return runner.query(conn, "SELECT CustomerId,Name,Title,Visible,PermissionsId,ImgPath,CreateUserId FROM T_Customer_Info WHERE ParentCustomerId = ? ", new MyMapListHandler(), customerId);
	    }
        finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
	}
	
	/**
	 * Gives a new visibility and owner to every row matched by the list filter and to the children
	 * of those rows, and deletes their share rows. Returns the number of matched rows updated, or
	 * 0 for companyId <= 0, no connection, or a logged SQLException.
	 */
	public int changeAllVisibility(int changeVisible, String categoryIds, String changePermissionsId, String userId, int companyId, 
			int visible, String permissionsId, String tagIds, int customerType, int groupId, int notContactType, List<String[]> filters) {
		if (companyId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		// The inner SELECT wrapped as "AS tmptable" is a derived table, which lets MySQL read
		// T_Customer_Info inside a statement that updates that same table.
		StringBuffer sql = new StringBuffer("UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ?, UpdateUserId = ?, UpdateDate = NOW(), AssignDate = NOW()")
		.append(" WHERE CustomerId IN (SELECT CustomerId FROM (SELECT CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		
		StringBuffer peopleSql = new StringBuffer("UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ?, UpdateUserId = ?, UpdateDate = NOW(), AssignDate = NOW()")
		.append(" WHERE ParentCustomerId IN (SELECT CustomerId FROM (SELECT CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		
		StringBuffer deleteShareUserSql = new StringBuffer("DELETE FROM T_Customer_Permissions_Info")
		.append(" WHERE CustomerId IN (SELECT CustomerId FROM (SELECT CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		
		// params holds values in placeholder order: the three SET values, then CompanyId, then
		// whatever getListCommonSQL appends for its fragment.
		List<Object> params = new ArrayList<Object>();
		params.add(changeVisible);
		params.add(changePermissionsId);
		params.add(userId);
		params.add(companyId);
		// One fragment serves all three statements, because each repeats the same "A.CompanyId =
		// ?" subquery ending in that fragment.
		StringBuffer commonSQL = getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters);
		sql.append(commonSQL).append(") AS tmptable)");
		peopleSql.append(commonSQL).append(") AS tmptable)");
		deleteShareUserSql.append(commonSQL).append(") AS tmptable)");
		QueryRunner runner = new QueryRunner();
		try {
			List<Object> deleteShareParams = new ArrayList<Object>();
			// The delete has no SET clause, so its values start at index 3, the CompanyId.
			// Example: params [vis, owner, user, 9, f1] become [9, f1].
			for(int i = 3; i < params.size(); ++i) {
				deleteShareParams.add(params.get(i));
			}
			// Share rows and children are handled before the matched rows change. The fragment can
			// filter on A.Visible and A.PermissionsId, and once those change the subquery may
			// select different rows.
			runner.update(conn, deleteShareUserSql.toString(), deleteShareParams.toArray());
			runner.update(conn, peopleSql.toString(), params.toArray());
			return runner.update(conn, sql.toString(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
		return 0;
	}
	
	/**
	 * Sets visibility and owner on one row and removes its share rows. For a non-person whose
	 * update matched exactly one row, the children get the same values. A SQLException propagates.
	 */
	public int changeVisibility(int customerId, int visible, String permissionsId, boolean isPerson, String userId) throws DBException, SQLException  {
		if (customerId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			int result = runner.update(conn, "UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ?, UpdateUserId = ?, UpdateDate = NOW(), AssignDate = NOW() WHERE CustomerId = ?", visible, permissionsId, userId, customerId);
			// Share rows are removed even when the update matched no row.
			runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", customerId);
			// The cascade is skipped for an unknown id, because result is then 0.
			if (result == 1 && !isPerson) {
				runner.update(conn, "UPDATE T_Customer_Info SET Visible = ?, PermissionsId = ?, UpdateUserId = ?, UpdateDate = NOW(), AssignDate = NOW() WHERE ParentCustomerId = ?", visible, permissionsId, userId, customerId);
			}
			return result;
	    }
		finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Moves the row and all its direct children to categoryId in one statement; the return value
	 * counts both.
	 */
	public int changeCategoryId(int customerId, int categoryId, String userId) throws DBException, SQLException {
		if (customerId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Customer_Info SET CategoryId = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE CustomerId = ? OR ParentCustomerId = ?", categoryId, userId, customerId, customerId);
	    }
		finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Category counterpart of changeAllVisibility. The matched rows are updated first, then their
	 * children, and the children only when at least one matched row changed. Returns the
	 * matched-row count. On SQLException it logs, attempts a rollback and returns 0.
	 */
	public int changeAllCategoryId(int categoryId, String categoryIds, String userId, int companyId, 
			int visible, String permissionsId, String tagIds, int customerType, int groupId, int notContactType, List<String[]> filters) {
		if (companyId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		
		StringBuffer sql = new StringBuffer("UPDATE T_Customer_Info SET CategoryId = ?, UpdateUserId = ?, UpdateDate = NOW()")
		.append(" WHERE CustomerId IN (SELECT CustomerId FROM (SELECT CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		
		StringBuffer personUpdatesql = new StringBuffer("UPDATE T_Customer_Info SET CategoryId = ?, UpdateUserId = ?, UpdateDate = NOW()")
		.append(" WHERE ParentCustomerId IN (SELECT CustomerId FROM (SELECT CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		
		List<Object> params = new ArrayList<Object>();
		params.add(categoryId);
		params.add(userId);
		params.add(companyId);
		
		// Both statements use the same params, because each has the same three leading values
		// (category, user, CompanyId) before the fragment.
		StringBuffer commonSQL = getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters);
		personUpdatesql.append(commonSQL).append(") AS tmptable)");
		sql.append(commonSQL).append(") AS tmptable)");
		QueryRunner runner = new QueryRunner();
		try {
			int count = runner.update(conn, sql.toString(), params.toArray());
			if(count > 0) {
				runner.update(conn, personUpdatesql.toString(), params.toArray());
			}
			return count;
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
            try {                 
            	conn.rollback();  
            } 
            catch (SQLException e1) {  
            	logger.warn("get count roll back failed", e1);  
            }
        }
        finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * Sets NextContactDate on one row and stamps who changed it. Returns the number of rows
	 * changed, or 0 for customerId <= 0. A SQLException propagates.
	 */
	public int changeNextContactDate(int customerId, Date date, String userId) throws DBException, SQLException  {
		if (customerId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Customer_Info SET NextContactDate = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE CustomerId = ?", date, userId, customerId);
	    }
		finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Sets NextContactDate on every row matched by the list filter; children are not touched.
	 * Returns the count, or 0 when the guard fails or a SQLException is logged, in which case a
	 * rollback is attempted.
	 */
	public int changeAllNextContactDate(Date date, String categoryIds, String userId, int companyId, 
			int visible, String permissionsId, String tagIds, int customerType, int groupId, int notContactType, List<String[]> filters) {
		if (companyId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		StringBuffer sql = new StringBuffer("UPDATE T_Customer_Info SET NextContactDate = ?, UpdateUserId = ?, UpdateDate = NOW()")
		.append(" WHERE CustomerId IN (SELECT CustomerId FROM (SELECT CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		List<Object> params = new ArrayList<Object>();
		params.add(date);
		params.add(userId);
		params.add(companyId);
		StringBuffer commonSQL = getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters);
		sql.append(commonSQL).append(") AS tmptable)");
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, sql.toString(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
            try {                 
            	conn.rollback();  
            } 
            catch (SQLException e1) {  
            	logger.warn("get count roll back failed", e1);  
            }
        }
        finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * Removes a row and its dependent data across tables; for a non-person this includes its
	 * children and their data. A SQLException stops the remaining statements and is logged, not
	 * thrown.
	 */
	public void deleteCustomerAllInfo(int customerId, boolean isPeople) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			runner.update(conn, "DELETE FROM T_Customer_Ext_Info WHERE CustomerId = ? ", customerId);
			runner.update(conn, "DELETE FROM T_Note_Info WHERE (SubjectType = 0 OR SubjectType = 1) AND SubjectId = ? ", customerId);
			runner.update(conn, "DELETE FROM T_Customer_Deal_Info WHERE CustomerId = ? ", customerId);
			runner.update(conn, "DELETE FROM T_Deal_Info WHERE CustomerId = ?", customerId);
			runner.update(conn, "DELETE FROM T_Customer_Tag_Info WHERE CustomerId = ? ", customerId);
			runner.update(conn, "DELETE FROM T_Task_Info WHERE ReferenceId = ? AND (ReferenceType = 1 OR ReferenceType = 2)", customerId);

			// For a parent, the children's dependents go first, because those subqueries find the
			// children through ParentCustomerId. The children rows themselves are deleted last in
			// this block; after that, those subqueries would match nothing.
			if(!isPeople) {
				runner.update(conn, "DELETE FROM T_Customer_Ext_Info WHERE CustomerId IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ", customerId);
				runner.update(conn, "DELETE FROM T_Note_Info WHERE (SubjectType = 0 OR SubjectType = 1) AND SubjectId IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ", customerId);
				runner.update(conn, "DELETE FROM T_Customer_Deal_Info WHERE CustomerId  IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ", customerId);
				runner.update(conn, "DELETE FROM T_Deal_Info WHERE CustomerId  IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ", customerId);
				runner.update(conn, "DELETE FROM T_Customer_Tag_Info WHERE CustomerId  IN ( SELECT CustomerId FROM T_Customer_Info WHERE ParentCustomerId = ? ) ", customerId);
				runner.update(conn, "DELETE FROM T_Customer_Info WHERE ParentCustomerId = ? ", customerId);
			}
			
			// The row itself is deleted near the end, and then its T_Delete_Customer_Info marker,
			// the row that delete() writes, is cleared.
			runner.update(conn, "DELETE FROM T_ImportantDate_Info WHERE CustomerId = ?", customerId);
			runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", customerId);
			runner.update(conn, "DELETE FROM T_Customer_Info WHERE CustomerId = ?", customerId);
			runner.update(conn, "DELETE FROM T_Delete_Customer_Info WHERE CustomerId = ?", customerId);
	    }
		catch (SQLException e) {
            logger.warn("delete customer all info failed", e);
        }
		finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Turns the user filters into AND conditions on alias A, adding one value to params for each
	 * placeholder in order of appearance. Each filter is {name, valueType, value}; entries with an
	 * empty name or value are skipped, and unknown names add nothing. Text filters match a
	 * substring through LIKE '%value%'.
	 */
	private StringBuffer getFilterSQL(List<String[]> filters, List<Object> params, int companyId) {
		StringBuffer sql = new StringBuffer("");
		for (String[] filter : filters) {
			String name = filter[0];
			// valueType matters only for customerField filters, where it picks between range,
			// exact and substring matching.
			int valueType = Util.str2Int(filter[1]);
			String value = filter[2];
			if("".equals(name) || "".equals(value)) {
				continue;
			}
			if ("name".equals(name)) {
				sql.append(" AND A.Name like ?");
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("title".equals(name)) {
				sql.append(" AND A.Title like ?");
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("background".equals(name)) {
				sql.append(" AND A.Note like ?");
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("im".equals(name)) {
				// The im, email, phone and address filters match a substring in Info1 of an ext
				// row of that type, limited to the same companyId.
				sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? AND Info1 like ?)");
				params.add(companyId);
				params.add(Const.CUSTOMER_EXT_INFO_TYPE_IM);
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("email".equals(name)) {
				sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? AND Info1 like ?)");
				params.add(companyId);
				params.add(Const.CUSTOMER_EXT_INFO_TYPE_EMAIL);
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("phone".equals(name)) {
				sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? AND Info1 like ?)");
				params.add(companyId);
				params.add(Const.CUSTOMER_EXT_INFO_TYPE_PHONE);
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("area".equals(name)) {
				// area has the form "province_city". The province is compared with Info3 and the
				// city with Info4, and an empty part drops its condition. "_" splits into no parts
				// and is skipped, while "P" filters by province only.
				int len = value.split("_").length;
				if(len < 1) {
					continue;
				}
				String province = value.split("_")[0];
				String city = "";
				if(len > 1) {
					city = value.split("_")[1];
				}
				
				sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? ");
				
				params.add(companyId);
				params.add(Const.CUSTOMER_EXT_INFO_TYPE_ADDRESS);
				if(province != null && province.length() > 0) {
					sql.append(" AND Info3 = ? ");
					params.add(province);
				}
				if(city != null && city.length() > 0) {
					sql.append(" AND Info4 = ? ");
					params.add(city);
				}
				sql.append(" )");
			}
			else if ("address".equals(name)) {
				sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? AND Info1 like ?)");
				params.add(companyId);
				params.add(Const.CUSTOMER_EXT_INFO_TYPE_ADDRESS);
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("all".equals(name)) {
				// "all" searches name, title, note and any ext row's Info1 at once; the four LIKE
				// values and companyId are added in placeholder order.
				sql.append("AND (A.Name like ? OR A.Title like ? OR A.Note like ? OR A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Info1 like ?))");
				params.add(new StringBuilder("%").append(value).append("%").toString());
				params.add(new StringBuilder("%").append(value).append("%").toString());
				params.add(new StringBuilder("%").append(value).append("%").toString());
				params.add(companyId);
				params.add(new StringBuilder("%").append(value).append("%").toString());
			}
			else if ("lastContactDate".equals(name)) {
				// Date ranges have the form "start~end". Each bound that Util.str2Date turns into
				// a date adds an inclusive day limit through MySQL's DATEDIFF, which returns the
				// first date minus the second in days and ignores the time of day.
				int len = value.split("~").length;
				if(len < 1) {
					continue;
				}
				Date startDate = Util.str2Date(value.split("~")[0]);
				Date endDate = null;
				if(len > 1) {
					endDate = Util.str2Date(value.split("~")[1]);
				}
				if(startDate != null) {
					sql.append(" AND DATEDIFF(A.LastContactDate, ?) >= 0 ");
					params.add(startDate);
				}
				if(endDate != null) {
					sql.append(" AND DATEDIFF(A.LastContactDate, ?) <= 0 ");
					params.add(endDate);
				}
			}
			else if ("nextContactDate".equals(name)) {
				int len = value.split("~").length;
				if(len < 1) {
					continue;
				}
				Date startDate = Util.str2Date(value.split("~")[0]);
				Date endDate = null;
				if(len > 1) {
					endDate = Util.str2Date(value.split("~")[1]);
				}
				if(startDate != null) {
					sql.append(" AND DATEDIFF(A.NextContactDate, ?) >= 0 ");
					params.add(startDate);
				}
				if(endDate != null) {
					sql.append(" AND DATEDIFF(A.NextContactDate, ?) <= 0 ");
					params.add(endDate);
				}
			}
			else if ("assignDate".equals(name)) {
				int len = value.split("~").length;
				if(len < 1) {
					continue;
				}
				Date startDate = Util.str2Date(value.split("~")[0]);
				Date endDate = null;
				if(len > 1) {
					endDate = Util.str2Date(value.split("~")[1]);
				}
				if(startDate != null) {
					sql.append(" AND DATEDIFF(A.AssignDate, ?) >= 0 ");
					params.add(startDate);
				}
				if(endDate != null) {
					sql.append(" AND DATEDIFF(A.AssignDate, ?) <= 0 ");
					params.add(endDate);
				}
			}
			else if ("createDate".equals(name)) {
				int len = value.split("~").length;
				if(len < 1) {
					continue;
				}
				Date startDate = Util.str2Date(value.split("~")[0]);
				Date endDate = null;
				if(len > 1) {
					endDate = Util.str2Date(value.split("~")[1]);
				}
				if(startDate != null) {
					sql.append(" AND DATEDIFF(A.CreateDate, ?) >= 0 ");
					params.add(startDate);
				}
				if(endDate != null) {
					sql.append(" AND DATEDIFF(A.CreateDate, ?) <= 0 ");
					params.add(endDate);
				}
			}
			else if (name.contains("customerField")) {
				// Custom fields are named "customerField" plus a number, and that number is the
				// ext row Type to search. Numbers below CUSTOMER_FIELD_ID_START are skipped.
				// Example: "customerField12" searches ext rows of Type 12.
				int type = Util.str2Int(name.substring("customerField".length()));
				if(type < Const.CUSTOMER_FIELD_ID_START) {
					continue;
				}
				if (valueType == Const.FIELD_TYPE_NUMBER || valueType == Const.FIELD_TYPE_DATE) {
					String[] arr = value.split("~");
					// Number and date fields need two parts. Java's split drops trailing empty
					// strings, so "5~" yields one part and is skipped, while "~5" yields two and
					// sets only the upper bound Info1 <= '5'.
					if(arr.length != 2) {
						continue;
					}
					String start = arr[0];
					String end = arr[1];
					sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? ");
					params.add(companyId);
					params.add(type);
					if(start != null && start.length() > 0) {
						sql.append(" AND Info1 >= ? ");
						params.add(start);
					}
					if(end != null && end.length() > 0) {
						sql.append(" AND Info1 <= ? ");
						params.add(end);
					}
					sql.append(")");
				}
				else if(valueType == Const.FIELD_TYPE_SELECT) {
					// Select fields require an exact Info1 match; any other value type falls
					// through to a substring match.
					sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? AND Info1 = ?)");
					params.add(companyId);
					params.add(type);
					params.add(value);
				}
				else {
					sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Ext_Info WHERE CompanyId = ? AND Type = ? AND Info1 like ?)");
					params.add(companyId);
					params.add(type);
					params.add(new StringBuilder("%").append(value).append("%").toString());
				}
			}
		}
		return sql;
	}
			
	/**
	 * Deletes only the main T_Customer_Info row and records it in T_Delete_Customer_Info, with
	 * Type 1 for a person and 0 otherwise; dependent rows stay in place. Returns 0 when the guard
	 * fails, nothing was deleted, or a SQLException was logged.
	 */
	public int delete(int customerId, boolean isPeople, String operateUserId, int companyId) throws DBException {
		if(customerId <= 0 || operateUserId == null || operateUserId.trim().length() == 0) {
			return 0;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			int result = runner.update(conn, "DELETE FROM T_Customer_Info WHERE CustomerId = ?", customerId);
			// No marker is written when the id matched nothing, so calling again for a removed row
			// adds no second marker.
			if(result <= 0) {
				return 0;
			}
			
			int type = isPeople ? 1: 0;
			runner.update(conn, "INSERT INTO T_Delete_Customer_Info (CustomerId, Type) VALUES (?, ?)", customerId, type);
			return result;
	    }
		catch (SQLException e) {
            logger.warn("delete", e);
        }
		finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
		return 0;
	}
	
	/**
	 * Records every row matched by the list filter in T_Delete_Customer_Info, copying each row's
	 * own Type; the customer rows themselves stay. MySQL's INSERT IGNORE skips rows that would
	 * break a unique key instead of failing the whole statement. Returns the number of rows
	 * inserted.
	 */
	public int deleteSelectAll(int companyId, String categoryIds, int visible, String permissionsId, String tagIds, int customerType, int groupId, int notContactType, List<String[]> filters) {
		if (companyId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		
		StringBuffer sql = new StringBuffer("INSERT IGNORE INTO T_Delete_Customer_Info (CustomerId, Type) SELECT CustomerId, Type FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		sql.append(getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters));
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, sql.toString(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get deleteSelectAll failed", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * For the listed ids within companyId, deletes their share rows and, if any were removed, sets
	 * their Visible to 4. The id list goes through toIdList before it enters the SQL. A
	 * SQLException is logged and rethrown as DBException.
	 */
	public int removeShare(String customerIds, int companyId) throws DBException {
		if(customerIds == null || customerIds.trim().length() == 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// Only customers of companyId are touched.
			int result = runner.update(conn, new StringBuilder("DELETE FROM T_Customer_Permissions_Info WHERE CustomerId IN (SELECT CustomerId FROM T_Customer_Info WHERE CompanyId = ? AND CustomerId IN ( ").append(toIdList(customerIds)).append("))").toString(), companyId);
			if(result > 0) {
				// Runs only when at least one share row was removed, so rows that had no shares
				// keep their visibility.
				runner.update(conn, new StringBuilder("UPDATE T_Customer_Info SET Visible = ? WHERE CompanyId = ? AND CustomerId IN (").append(toIdList(customerIds)).append(")").toString(), 4, companyId);
			}
			return result;
	    }
		catch (SQLException e) {
            logger.warn("remove share failed", e);
            throw new DBException();
        }
		finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Deletes the share rows of every row matched by the list filter. Unlike removeShare, it
	 * leaves Visible unchanged. Returns the number of rows deleted, or 0.
	 */
	public int removeShareSelectAll(int companyId, String categoryIds, int visible, String permissionsId, String tagIds, int customerType, int groupId, int notContactType, List<String[]> filters) {
		if (companyId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		
		StringBuffer sql = new StringBuffer("DELETE FROM T_Customer_Permissions_Info WHERE CustomerId IN (SELECT CustomerId FROM (SELECT CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		sql.append(getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters)).append(") AS tmptable)");

		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, sql.toString(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get remove Share SelectAll failed", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * Adds one user share row for customerId, owned by operationUserId. A blank id or customerId
	 * <= 0 returns 0 without touching the database. Returns the insert count, or 0 after a logged
	 * SQLException.
	 */
	public int addShare(int customerId, String operationUserId, String shareUserId) {
		if(customerId <= 0) {
			return 0;
		}
		if(shareUserId == null || shareUserId.trim().length() == 0) {
			return 0;
		}
		if(operationUserId == null || operationUserId.trim().length() == 0) {
			return 0;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "INSERT INTO T_Customer_Permissions_Info (CustomerId,OwnerUserId,ShareId,ShareType,CreateDate) VALUES (?,?,?,?,NOW())", customerId, operationUserId, shareUserId, Const.SHARE_TYPE_USER);
	    }
		catch (SQLException e) {
            logger.warn("add share failed", e);
        }
		finally {
            try {
                DbUtils.close(conn);
            }
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
		return 0;
	}
	
	/**
	 * Shares every row matched by the list filter with shareId, owned by userId, in one INSERT ...
	 * SELECT. The first three params fill the two "?" in the SELECT list and then CompanyId, ahead
	 * of the fragment's own values.
	 */
	public int addShareSelectAll(int companyId, String categoryIds, int visible, String permissionsId, String tagIds, int customerType, int groupId, int notContactType, List<String[]> filters, String userId, String shareId) {
		if (companyId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		List<Object> params = new ArrayList<Object>();
		params.add(userId);
		params.add(shareId);
		params.add(companyId);
		StringBuffer sql = new StringBuffer("INSERT IGNORE INTO T_Customer_Permissions_Info (CustomerId, OwnerUserId, ShareId, ShareType, CreateDate) SELECT CustomerId, ");
		// SHARE_TYPE_USER is written into the SQL text as a literal, so it needs no entry in
		// params.
		sql.append("?, ?, ").append(Const.SHARE_TYPE_USER).append(", NOW() FROM T_Customer_Info AS A WHERE A.CompanyId = ?");
		StringBuffer commonSQL = getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters);
		sql.append(commonSQL);
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, sql.toString(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("add share SelectAll failed", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * Counts the rows matched by the list filter, using the same conditions as getList. COUNT(*)
	 * comes back from ScalarHandler as a Long. Any other result, a missing connection or a logged
	 * SQLException gives 0.
	 */
	public int getTotalNum(int companyId, String categoryIds, int visible, String permissionsId, int groupId, String tagIds, int customerType, int notContactType, List<String[]> filters) {
		if (companyId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		sql.append(getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters));
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, sql.toString(), new ScalarHandler(1), params.toArray());
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long)obj).intValue();
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        }
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * Builds the WHERE fragment shared by the list, count and bulk methods. It appends AND
	 * conditions that follow an existing "A.CompanyId = ?" and adds their values to params in
	 * placeholder order. Callers must therefore add their own earlier values to params first and
	 * place the fragment after them. categoryIds is inlined after toIdList; every other value is
	 * bound.
	 */
	private StringBuffer getListCommonSQL(List<Object> params, int companyId, String categoryIds, int visible, String permissionsId, int groupId, String tagIds, int customerType, int notContactType, List<String[]> filters) {
		StringBuffer sql = new StringBuffer();
		if(categoryIds != null && categoryIds.trim().length() > 0) {
			sql.append(" AND A.CategoryId IN (").append(toIdList(categoryIds)).append(")");
		}
		// Visibility modes: rows visible to everyone; private rows of one owner; private rows
		// owned by the users of groupId; private rows whose share entries permissionsId owns
		// (SHARE_OWNER); and private rows shared with permissionsId (SHARE_OTHER). Any other value
		// adds no condition.
		if(visible == Const.VISIBLE_EVERYONE) {
			sql.append(" AND A.Visible = ? ");
			params.add(Const.VISIBLE_EVERYONE);
		}
		else if(visible == Const.VISIBLE_PERSON) {
			params.add(Const.VISIBLE_PERSON);
			// "*" as permissionsId keeps private rows of any owner, so only the Visible value is
			// bound.
			if("*".equals(permissionsId)) {
				sql.append(" AND A.Visible = ?");
			}
			else {
				sql.append(" AND A.Visible = ? AND A.PermissionsId = ? ");
				params.add(permissionsId);
			}
		}
		else if(visible == Const.VISIBLE_GROUP) {
			sql.append(" AND A.Visible = ? AND A.PermissionsId IN (SELECT UserId FROM T_User_Info WHERE CompanyId = ? AND GroupId = ?) ");
			params.add(Const.VISIBLE_PERSON);
			params.add(companyId);
			params.add(groupId);
		}
		else if(visible == Const.VISIBLE_SHARE_OWNER) {
			 // For share conditions, a person matches through its parent's share rows and a
			 // company through its own. When customerType is neither type, both routes are
			 // accepted, and permissionsId is bound once for each.
			 if(customerType == Const.TYPE_COMPANY) {
				sql.append(" AND A.Visible = ? AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE OwnerUserId = ? )");
				params.add(Const.VISIBLE_PERSON);
				params.add(permissionsId);
			}
			else if(customerType == Const.TYPE_PEOPLE) {
				sql.append(" AND A.Visible = ? AND A.ParentCustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE OwnerUserId = ? )");
				params.add(Const.VISIBLE_PERSON);
				params.add(permissionsId);
			}
			else {
				sql.append(" AND A.Visible = ? AND (A.ParentCustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE OwnerUserId = ? ) OR "
						+ " A.CustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE OwnerUserId = ? ))");
				params.add(Const.VISIBLE_PERSON);
				params.add(permissionsId);
				params.add(permissionsId);
			}
		}
		else if(visible == Const.VISIBLE_SHARE_OTHER) {
			 if(customerType == Const.TYPE_COMPANY) {
				sql.append(" AND A.Visible = ? AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE ShareId = ? AND ShareType = ? )");
				params.add(Const.VISIBLE_PERSON);
				params.add(permissionsId);
				params.add(Const.SHARE_TYPE_USER);
			}
			else if(customerType == Const.TYPE_PEOPLE) {
				sql.append(" AND A.Visible = ? AND A.ParentCustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE ShareId = ? AND ShareType = ?)");
				params.add(Const.VISIBLE_PERSON);
				params.add(permissionsId);
				params.add(Const.SHARE_TYPE_USER);
			}
			else {
				sql.append(" AND A.Visible = ? AND (A.ParentCustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE ShareId = ? AND ShareType = ? ) OR "
				+ " A.CustomerId IN (SELECT CustomerId FROM T_Customer_Permissions_Info WHERE ShareId = ? AND ShareType = ?))");
				params.add(Const.VISIBLE_PERSON);
				params.add(permissionsId);
				params.add(Const.SHARE_TYPE_USER);
				params.add(permissionsId);
				params.add(Const.SHARE_TYPE_USER);
			}
		 }
		
		// A negative customerType means no type filter.
		if(customerType >= 0) {
			sql.append(" AND A.Type = ? ");
			params.add(customerType);
		}
		
		// The not-contacted filters compare MySQL's DATEDIFF(LastContactDate, NOW()), the
		// difference in days, with a negative bound. A NULL LastContactDate fails those
		// comparisons and is matched only by the NONE case.
		if(notContactType > 0) {
			if(notContactType == Const.CONDITION_NOTCONTACT_TYPE_NONE) {
				sql.append(" AND A.LastContactDate IS NULL ");
			}
			else if(notContactType == Const.CONDITION_NOTCONTACT_TYPE_WEEK) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(new Date());
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				// Calendar numbers Sunday 1 to Saturday 7; subtracting 1 and mapping 0 to 7 gives
				// Monday 1 to Sunday 7. On a Wednesday weekday is 3 and the bound is -3, so the
				// last contact must be on or before the previous Sunday, with none since Monday.
				int weekday = calendar.get(Calendar.DAY_OF_WEEK)-1;
				if(weekday == 0) {
					weekday = 7;
				}
				int start = weekday * -1;
				sql.append(" AND DATEDIFF(A.LastContactDate, NOW()) <= ? ");
				params.add(start);
			}
			else if(notContactType == Const.CONDITION_NOTCONTACT_TYPE_2WEEK) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(new Date());
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				if(weekday == 0) {
					weekday = 7;
				}
				// Two weeks adds 7 more days: on a Wednesday the bound is -10, so the last contact
				// must be on or before the Sunday before last.
				int start = (weekday + 7) * -1;
				sql.append(" AND DATEDIFF(A.LastContactDate, NOW()) <= ? ");
				params.add(start);
			}
			else if(notContactType == Const.CONDITION_NOTCONTACT_TYPE_MONTH) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(new Date());
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// On the 15th the bound is -15, so the last contact must be on or before the last
				// day of the previous month.
				int start = day * -1;
				sql.append(" AND DATEDIFF(A.LastContactDate, NOW()) <= ? ");
				params.add(start);
			}
		}
		
		if(tagIds != null && tagIds.length() > 0) {
			// Each tag adds its own IN condition, so a row must carry every listed tag: "3,5"
			// needs both tag 3 and tag 5. Parts that do not give a positive id are skipped.
			for(String tagId: tagIds.split(",")) {
				int id = Util.str2Int(tagId);
				if(id > 0) {
					sql.append(" AND A.CustomerId IN (SELECT CustomerId FROM T_Customer_Tag_Info WHERE TagId = ? )");
					params.add(id);
				}
			}
		}
		
		sql.append(getFilterSQL(filters, params, companyId));
		return sql;
	}
	
	
	/**
	 * Returns rows matching the list filter, most recently contacted first, then newest created.
	 * pageSize 0 picks a column set with the category name and note, and no LIMIT. A positive
	 * pageSize picks the last note's remark and adds "LIMIT offset, pageSize". Returns null
	 * without a connection; a SQLException is logged and thrown as DBException.
	 */
	public List<Map<String, Object>> getList(int companyId, String categoryIds, int visible, String permissionsId, int groupId, String tagIds, 
			int customerType, int notContactType, List<String[]> filters, int offset, int pageSize) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		
		StringBuffer sql = null;
		if(pageSize == 0) {
			sql = new StringBuffer("SELECT A.CustomerId, A.Name, C.CategoryName, A.Type, A.Title, A.Visible, A.PermissionsId, A.LastContactDate, A.NextContactDate, A.ParentCustomerId, " + 
					"A.CreateDate, A.Note, B.Name AS ParentCustomerName FROM T_Customer_Info AS A LEFT JOIN T_Customer_Info AS B ON A.ParentCustomerId = B.CustomerId LEFT JOIN T_Customer_Category AS C ON A.CategoryId = C.CategoryId WHERE A.CompanyId = ? ");
		}
		else {
			sql = new StringBuffer("SELECT A.CustomerId, A.Name, A.CategoryId, A.Type, A.Title, A.Visible, A.PermissionsId, A.LastContactDate,A.NextContactDate, A.ParentCustomerId, A.CreateDate, B.Name AS ParentCustomerName, C.Remark AS NoteRemark, " + 
					"A.CreateUserId FROM T_Customer_Info AS A LEFT JOIN T_Customer_Info AS B ON A.ParentCustomerId = B.CustomerId LEFT JOIN T_Note_Info AS C ON A.LastNoteId = C.NoteId WHERE A.CompanyId = ? ");
		}
		sql.append(getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters));

		sql.append(" ORDER BY A.lastContactDate DESC, A.CreateDate DESC");
		QueryRunner runner = new QueryRunner();
		try {
			if(pageSize > 0) {
				// offset and pageSize are appended to the SQL text as numbers, not bound as
				// parameters.
				sql.append(" LIMIT ").append(offset).append(", ").append(pageSize);
			}
			return runner.query(conn, sql.toString(), new MyMapListHandler(), params.toArray());
	    }
		catch (SQLException e) {
			logger.warn("show all customers failed", e);
			throw new DBException();
        }
        finally {
        	try {
        		DbUtils.close(conn);
            } 
        	catch (SQLException e) {
        		logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Uses the same filter as getList and getTotalNum but returns only the CustomerId of every
	 * match, with no paging.
	 */
	public List<Map<String, Object>> getAllSelectedCustomerId(int companyId, String categoryIds, int visible, String permissionsId, int groupId, String tagIds, 
			int customerType, int notContactType, List<String[]> filters) throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		StringBuffer sql = new StringBuffer("SELECT A.CustomerId FROM T_Customer_Info AS A WHERE A.CompanyId = ? ");
		sql.append(getListCommonSQL(params, companyId, categoryIds, visible, permissionsId, groupId, tagIds, customerType, notContactType, filters));
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, sql.toString(), new MyMapListHandler(), params.toArray());
	    }
		catch (SQLException e) {
			e.printStackTrace();
			throw new DBException();
        }
        finally {
        	try {
        		DbUtils.close(conn);
            } 
        	catch (SQLException e) {
        		logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Name search over Type 0 rows. Returns id, label and value (the last two both the name) plus
	 * visibility and owner, at most 100 rows, most recently contacted first. Non-admins see only
	 * rows with Visible 1, or Visible 4 owned by loginUserId. A blank term returns null without a
	 * query.
	 */
	public List<Map<String, Object>> getCompanyName(int companyId, String term, boolean isAdmin, String loginUserId) throws DBException, SQLException {
		if (term == null || term.trim().length() == 0) {
			return null;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		String sql = "SELECT CustomerId AS id , Name as label, Name as value, Visible, PermissionsId FROM T_Customer_Info WHERE CompanyId = ? AND Type = 0 AND Name like ? ";
		QueryRunner runner = new QueryRunner();
		try {
			if(isAdmin) {
				sql += " ORDER BY lastContactDate DESC LIMIT 0, 100";
				return runner.query(conn, sql, new MyMapListHandler(), companyId, new StringBuilder("%").append(term).append("%").toString());
			}
			else {
				sql += " AND (Visible = ? OR (Visible = ? AND PermissionsId = ?)) ORDER BY lastContactDate DESC LIMIT 0, 100";
				return runner.query(conn, sql, new MyMapListHandler(), companyId, new StringBuilder("%").append(term).append("%").toString(), 
						1, 4, loginUserId);
			}
	    }
        finally {
            try {
            	DbUtils.close(conn);
            }
            catch (SQLException e) {
            	logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Name search over rows of all types, or only the given Type when type >= 0, returning at most
	 * 10 rows. isFromDeals limits the search to rows privately owned by loginUserId, whatever
	 * isAdmin says. Otherwise admins see all rows, and others see everyone-visible rows plus their
	 * own private ones.
	 */
	public List<Map<String, Object>> getCustomerName(int companyId, String term, boolean isAdmin, String loginUserId, int type, boolean isFromDeals) throws DBException, SQLException {
		if (term == null || term.trim().length() == 0) {
			return null;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		String sql = "SELECT CustomerId AS id, Name as label, Name as value, Type FROM T_Customer_Info WHERE CompanyId = ? AND Name like ? ";
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		params.add(new StringBuilder("%").append(term).append("%").toString());
		if(type >= 0) {
			sql += " AND Type = ? ";
			params.add(type);
		}
		QueryRunner runner = new QueryRunner();
		try {
			if(isFromDeals) {
				sql += " AND (Visible = ? AND PermissionsId = ?) ORDER BY lastContactDate DESC LIMIT 0, 10";
				params.add(Const.VISIBLE_PERSON);
				params.add(loginUserId);
				return runner.query(conn, sql, new MyMapListHandler(), params.toArray());
			}
			else {
				if(isAdmin) {
					sql += " ORDER BY lastContactDate DESC LIMIT 0, 10";
					return runner.query(conn, sql, new MyMapListHandler(), params.toArray());
				}
				else {
					sql += " AND (Visible = ? OR (Visible = ? AND PermissionsId = ?)) ORDER BY lastContactDate DESC LIMIT 0, 10";
					params.add(Const.VISIBLE_EVERYONE);
					params.add(Const.VISIBLE_PERSON);
					params.add(loginUserId);
					return runner.query(conn, sql, new MyMapListHandler(), params.toArray());
				}
			}
	    }
        finally {
            try {
            	DbUtils.close(conn);
            }
            catch (SQLException e) {
            	logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Per owner (PermissionsId), counts private Type company rows whose LastContactStatisticsDate
	 * falls this week from Monday, this month from the 1st, or in a custom inclusive range. Any
	 * other type value counts all such rows. Returns null with no connection or after a logged
	 * SQLException.
	 */
	public List<Map<String, Object>> getContactCustomerNum(int companyId, int type, Date startDate, Date endDate) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) AS CustomerNum, PermissionsId FROM T_Customer_Info WHERE CompanyId = ? AND Type = ? AND Visible = ? ");
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		params.add(Const.TYPE_COMPANY);
		params.add(Const.VISIBLE_PERSON);
		
		if(type == Const.CONDITION_TYPE_THISWEEK) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			int weekday = calendar.get(Calendar.DAY_OF_WEEK)-1;
			if(weekday == 0) {
				weekday = 7;
			}
			// On a Wednesday weekday is 3 and start is -2, so DATEDIFF >= -2 keeps dates from
			// Monday on; the +1 moves the bound from the previous Sunday to Monday.
			int start = weekday * -1 + 1;
			sql.append(" AND DATEDIFF(LastContactStatisticsDate, NOW()) >= ? ");
			params.add(start);
			
		}
		else if(type == Const.CONDITION_TYPE_THISMONTH) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// On the 15th start is -14, which keeps dates from the 1st of this month.
			int start = day * -1 + 1;
			sql.append(" AND DATEDIFF(LastContactStatisticsDate, NOW()) >= ? ");
			params.add(start);
		}
		else if(type == Const.CONDITION_TYPE_CUSTOME) {
			if(startDate != null) {
				sql.append(" AND DATEDIFF(LastContactStatisticsDate, ?) >= 0 ");
				params.add(startDate);
			}
			if(endDate != null) {
				sql.append(" AND DATEDIFF(LastContactStatisticsDate, ?) <= 0 ");
				params.add(endDate);
			}
		}
		sql.append(" GROUP BY PermissionsId ");
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, sql.toString(), new MyMapListHandler(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
            return null;
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
	}
	
	/**
	 * Uses the same per-owner grouping and the same ranges as the companyId version of
	 * getContactCustomerNum, applied to CreateDate.
	 */
	public List<Map<String, Object>> getCreateCustomerNum(int companyId, int type, Date startDate, Date endDate) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) AS CustomerNum, PermissionsId FROM T_Customer_Info WHERE CompanyId = ? AND Type = ? AND Visible = ? ");
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		params.add(Const.TYPE_COMPANY);
		params.add(Const.VISIBLE_PERSON);
		
		if(type == Const.CONDITION_TYPE_THISWEEK) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			int weekday = calendar.get(Calendar.DAY_OF_WEEK)-1;
			if(weekday == 0) {
				weekday = 7;
			}
			int start = weekday * -1 + 1;
			sql.append(" AND DATEDIFF(CreateDate, NOW()) >= ? ");
			params.add(start);
			
		}
		else if(type == Const.CONDITION_TYPE_THISMONTH) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int start = day * -1 + 1;
			sql.append(" AND DATEDIFF(CreateDate, NOW()) >= ? ");
			params.add(start);
		}
		else if(type == Const.CONDITION_TYPE_CUSTOME) {
			if(startDate != null) {
				sql.append(" AND DATEDIFF(CreateDate, ?) >= 0 ");
				params.add(startDate);
			}
			if(endDate != null) {
				sql.append(" AND DATEDIFF(CreateDate, ?) <= 0 ");
				params.add(endDate);
			}
		}
		sql.append(" GROUP BY PermissionsId ");
		
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, sql.toString(), new MyMapListHandler(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
            return null;
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
	}
	
	/**
	 * Counts one owner's private Type company rows last contacted yesterday or this week; any
	 * other type value counts all of them. This week has both ends here: on a Wednesday DATEDIFF
	 * runs from -2 up to 4, Monday through Sunday.
	 */
	public int getContactCustomerNum(String userId, int type) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Customer_Info WHERE Type = ? AND Visible = ? AND PermissionsId = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(Const.TYPE_COMPANY);
		params.add(Const.VISIBLE_PERSON);
		params.add(userId);
		if(type == Const.CONDITION_TYPE_YESTERDAY) {
			sql.append(" AND DATEDIFF(LastContactStatisticsDate, NOW()) = -1");
		}
		else if(type == Const.CONDITION_TYPE_THISWEEK) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			int weekday = calendar.get(Calendar.DAY_OF_WEEK)-1;
			if(weekday == 0) {
				weekday = 7;
			}
			int start = weekday * -1 + 1;
			sql.append(" AND DATEDIFF(LastContactStatisticsDate, NOW()) >= ? AND DATEDIFF(LastContactStatisticsDate, NOW()) < ?");
			params.add(start);
			params.add(start + 7);
		}
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, sql.toString(), new ScalarHandler(1), params.toArray());
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long)obj).intValue();
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * Counts Type company rows created by userId, whoever owns them now, for yesterday or for the
	 * Monday-to-Sunday week; any other type value counts all of them.
	 */
	public int getCreateCustomerNum(String userId, int type) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Customer_Info WHERE Type = ? AND CreateUserId = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(Const.TYPE_COMPANY);
		params.add(userId);
		if(type == Const.CONDITION_TYPE_YESTERDAY) {
			sql.append(" AND DATEDIFF(CreateDate, NOW()) = -1");
		}
		else if(type == Const.CONDITION_TYPE_THISWEEK) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			int weekday = calendar.get(Calendar.DAY_OF_WEEK)-1;
			if(weekday == 0) {
				weekday = 7;
			}
			int start = weekday * -1 + 1;
			sql.append(" AND DATEDIFF(CreateDate, NOW()) >= ? AND DATEDIFF(CreateDate, NOW()) < ? ");
			params.add(start);
			params.add(start + 7);
		}
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, sql.toString(), new ScalarHandler(1), params.toArray());
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long)obj).intValue();
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;	
	}
	
	/**
	 * Returns the ten most recently contacted Type company rows privately owned by userId,
	 * skipping rows never contacted. A SQLException propagates.
	 */
	public List<Map<String, Object>> getLastContactCustomer(String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT CustomerId,Name FROM T_Customer_Info WHERE LastContactDate is not null AND Type = ? AND Visible = ? AND PermissionsId = ? ORDER BY LastContactDate DESC LIMIT 0, 10", new MyMapListHandler(), Const.TYPE_COMPANY, Const.VISIBLE_PERSON, userId);
	    }
        finally {
            try {
            	DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }	
	}

	/**
	 * Per owner, counts private rows that are either companies or people without a parent
	 * (ParentCustomerId -1); people under a parent are left out. Returns null with no connection
	 * or after a logged SQLException.
	 */
	public List<Map<String, Object>> getCustomerTotalNumInfo(int companyId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}
		
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		params.add(Const.VISIBLE_PERSON);
		params.add(Const.TYPE_COMPANY);
		params.add(Const.TYPE_PEOPLE);
		params.add(-1);
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT count(*) AS totalNum, PermissionsId FROM T_Customer_Info WHERE companyId = ? AND Visible = ? " + 
					" AND (Type = ?  OR (Type = ? AND ParentCustomerId = ?)) GROUP BY PermissionsId", new MyMapListHandler(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return null;
	}
	
	/**
	 * Per owner, counts private rows of any Type whose NextContactDate falls this week, this
	 * month, or in a custom inclusive range.
	 */
	public List<Map<String, Object>> getNextContactCustomerTotalNumInfo(int companyId, int type, Date startDate, Date endDate) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}

		StringBuffer sql = new StringBuffer("SELECT count(*) AS totalNum, PermissionsId FROM T_Customer_Info WHERE companyId = ? AND Visible = ? ");
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);
		params.add(Const.VISIBLE_PERSON);

		if(type == Const.CONDITION_TYPE_THISWEEK) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			int weekday = calendar.get(Calendar.DAY_OF_WEEK)-1;
			if(weekday == 0) {
				weekday = 7;
			}
			int start = weekday * -1 + 1;
			sql.append(" AND DATEDIFF(NextContactDate, NOW()) >= ? AND DATEDIFF(NextContactDate, NOW()) < ? ");
			params.add(start);
			params.add(start + 7);
		}
		else if(type == Const.CONDITION_TYPE_THISMONTH) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// The month window starts on the 1st and runs for totalDays days: on the 15th of a
			// 30-day month, start -14 and the exclusive end 16 cover the 1st through the 30th.
			int totalDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			int start = day * -1 + 1;
			sql.append(" AND DATEDIFF(NextContactDate, NOW()) >= ? AND DATEDIFF(NextContactDate, NOW()) < ? ");
			params.add(start);
			params.add(start + totalDays);
		}
		else if(type == Const.CONDITION_TYPE_CUSTOME) {
			if(startDate != null) {
				sql.append(" AND DATEDIFF(NextContactDate, ?) >= 0 ");
				params.add(startDate);
			}
			if(endDate != null) {
				sql.append(" AND DATEDIFF(NextContactDate, ?) <= 0 ");
				params.add(endDate);
			}
		}
		sql.append(" GROUP BY PermissionsId");
		
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, sql.toString(), new MyMapListHandler(), params.toArray());
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return null;
	}
	
	/**
	 * Lists the children of the given parents within companyId, ordered by parent so that each
	 * parent's children come together. The id list goes through toIdList. Blank input returns
	 * null, and a SQLException propagates.
	 */
	public List<Map<String, Object>> getCompanyPeoples(String companyIds, int companyId) throws DBException, SQLException {
		if(companyIds == null || companyIds.trim().length() == 0) {
			return null;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			StringBuffer sql = new StringBuffer("SELECT CustomerId, Name, ParentCustomerId FROM T_Customer_Info WHERE CompanyId = ? AND ParentCustomerId IN (");
			sql.append(toIdList(companyIds)).append(") ORDER BY ParentCustomerId");
			return runner.query(conn, sql.toString(), new MyMapListHandler(), companyId);
	    }
        finally {
            try {
            	DbUtils.close(conn);
            } 
            catch (SQLException e) {
            	logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Returns Type, Info1 and Info2 of every ext row of the listed rows, grouped by CustomerId
	 * with the highest Type first. No companyId limit applies.
	 */
	public List<Map<String, Object>> getCustomerAllExtInfo(String customerIds) throws DBException, SQLException {
		if(customerIds == null || customerIds.trim().length() == 0) {
			return null;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			StringBuffer sql = new StringBuffer("SELECT Type, Info1, Info2, CustomerId FROM T_Customer_Ext_Info WHERE CustomerId IN (");
			sql.append(toIdList(customerIds)).append(") ORDER BY CustomerId , Type DESC");
			return runner.query(conn, sql.toString(), new MyMapListHandler());
	    }
        finally {
            try {
            	DbUtils.close(conn);
            } 
            catch (SQLException e) {
            	logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * Same as getCustomerAllExtInfo but limited to ext Types 1 and 2, which are written into the
	 * SQL as literals.
	 */
	public List<Map<String, Object>> getCustomerExtInfo(String customerIds) throws DBException, SQLException {
		if(customerIds == null || customerIds.trim().length() == 0) {
			return null;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			StringBuffer sql = new StringBuffer("SELECT Type, Info1, Info2, CustomerId FROM T_Customer_Ext_Info WHERE CustomerId IN (");
			sql.append(toIdList(customerIds)).append(") AND (Type = ").append(1).append(" OR Type = ").append(2).append(" ) ORDER BY CustomerId , Type DESC");
			return runner.query(conn, sql.toString(), new MyMapListHandler());
	    }
        finally {
            try {
            	DbUtils.close(conn);
            } 
            catch (SQLException e) {
            	logger.warn("close conn failed", e);
            }
        }
	}

	/**
	 * Counts Type company rows privately owned by userId. Returns 0 with no connection, a non-Long
	 * result, or a logged SQLException.
	 */
	public int getUserCompanyNum(String userId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Customer_Info WHERE Type = ? AND Visible = ? AND PermissionsId = ?");
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, sql.toString(), new ScalarHandler(1), Const.TYPE_COMPANY, Const.VISIBLE_PERSON, userId);
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long)obj).intValue();
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}

	/**
	 * Same count as getUserCompanyNum, for Type people rows.
	 */
	public int getUserPeopleNum(String userId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Customer_Info WHERE Type = ? AND Visible = ? AND PermissionsId = ?");
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, sql.toString(), new ScalarHandler(1), Const.TYPE_PEOPLE, Const.VISIBLE_PERSON, userId);
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long)obj).intValue();
		}
		catch (SQLException e) {
			logger.warn("get count failed", e);
		} 
		finally {
			try {
				DbUtils.close(conn);
			} 
			catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
		return 0;
	}
	
	/**
	 * Pages through rows of any type privately owned by userId, optionally narrowed by a name
	 * substring, sorted on the name converted to the gbk character set. A SQLException propagates.
	 */
	public List<Map<String, Object>> getMyCustomer(String key, String userId, int offset, int pageSize) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		List<Object> params = new ArrayList<Object>();
		params.add(Const.VISIBLE_PERSON);
		params.add(userId);
		try {
			StringBuffer sql = new StringBuffer("SELECT CustomerId, Name, Type FROM T_Customer_Info WHERE Visible = ? AND PermissionsId = ? ");
			if(key != null && key.trim().length() > 0) {
				sql.append("AND Name like ?");
				params.add(new StringBuilder("%").append(key).append("%").toString());
			}
			// offset and pageSize are written into the SQL text as numbers, not bound as
			// parameters.
			sql.append("ORDER BY CONVERT(Name USING gbk) ASC LIMIT ").append(offset).append(", ").append(pageSize);
			return runner.query(conn, sql.toString(), new MyMapListHandler(), params.toArray());
	    }
		finally {
			try {
				DbUtils.close(conn);
			} 
			catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Counts the same rows getMyCustomer selects for the same key and user, giving the total
	 * behind its pages.
	 */
	public int getMyCustomerTotalNum(String key, String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		List<Object> params = new ArrayList<Object>();
		params.add(Const.VISIBLE_PERSON);
		params.add(userId);
		try {
			StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Customer_Info WHERE Visible = ? AND PermissionsId = ? ");
			if(key != null && key.trim().length() > 0) {
				sql.append("AND Name like ?");
				params.add(new StringBuilder("%").append(key).append("%").toString());
			}
			
			Object obj = runner.query(conn, sql.toString(), new ScalarHandler(1), params.toArray());
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long)obj).intValue();
	    }
		finally {
			try {
				DbUtils.close(conn);
			} 
			catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Counts userId's private rows of any type whose NextContactDate is today. Today is passed as
	 * the string Util.date2Str2 produces, and DATEDIFF = 0 ignores the time of day.
	 */
	public int getContactCustomerNum(String userId) {
		if(userId == null || userId.length() == 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Customer_Info WHERE Visible = ? AND PermissionsId = ?  AND DATEDIFF(NextContactDate, ?) = 0");
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, sql.toString(), new ScalarHandler(1), Const.VISIBLE_PERSON, userId, Util.date2Str2(new Date()));
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long)obj).intValue();
	    }
		catch (SQLException e) {
            logger.warn("get count failed", e);
        } 
        finally {
            try {
                DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
        return 0;
	}
	
	/**
	 * Moves everything attached to oldId onto newId, then deletes oldId: children (for a
	 * non-person), ext infos, notes, deals, tags, SMS records and important dates. Each step has
	 * its own try, so a failing table is logged and the later steps still run; nothing reports the
	 * failure to the caller.
	 */
	public void mergeCustomer(int oldId, int newId, boolean isPerson) {
		if(oldId <= 0 || newId <= 0) {
			return;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return;
		}
		QueryRunner runner = new QueryRunner();
		try {
			if(!isPerson) {
				try {
					runner.update(conn, "UPDATE T_Customer_Info SET ParentCustomerId = ? where ParentCustomerId = ?", newId, oldId);
				}
				catch (SQLException e) {
		            logger.warn("merge customer failed", e);
				}
			}
			
			try {
				runner.update(conn, "UPDATE T_Customer_Ext_Info SET CustomerId = ? where CustomerId = ?", newId, oldId);
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}
			
			try {
				// Only notes whose SubjectType matches the kind being merged, 1 for a person and 0
				// otherwise, are moved.
				runner.update(conn, "UPDATE T_Note_Info SET SubjectId = ? where SubjectId = ? AND SubjectType = ?", newId, oldId, (isPerson ? 1: 0));
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}
			
			try {
				runner.update(conn, "UPDATE T_Deal_Info SET CustomerId = ? where CustomerId = ?", newId, oldId);
				runner.update(conn, "UPDATE T_Customer_Deal_Info SET CustomerId = ? where CustomerId = ?", newId, oldId);
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}
			
			try {
				runner.update(conn, "UPDATE T_Customer_Tag_Info SET CustomerId = ? where CustomerId = ?", newId, oldId);
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}
			
			try {
				runner.update(conn, "UPDATE T_Company_SMS_Msg_Info SET CustomerId = ? where CustomerId = ?", newId, oldId);
				runner.update(conn, "UPDATE T_Company_SMS_Msg_Info SET ParentCustomerId = ? where ParentCustomerId = ?", newId, oldId);
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}

			try {
				// The old row's share entries are deleted, not moved, so newId keeps only its own
				// shares.
				runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", oldId);
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}
			
			try {
				runner.update(conn, "UPDATE T_ImportantDate_Info SET CustomerId = ? where CustomerId = ?", newId, oldId);
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}
			
			try {
				// The old row is deleted last, after every reference to it has been moved to
				// newId.
				runner.update(conn, "DELETE FROM T_Customer_Info WHERE CustomerId = ?", oldId);
			}
			catch (SQLException e) {
	            logger.warn("merge customer failed", e);
			}
	    }
		finally {
            try {
            	DbUtils.close(conn);
            } 
            catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
	}
	
}
