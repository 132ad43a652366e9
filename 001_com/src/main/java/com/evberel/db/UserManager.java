/*
 * Reads and writes user accounts and their per-user extension fields over JDBC, using Apache
 * Commons DbUtils on tables such as T_User_Info and T_User_Ext_Info. Every method takes its own
 * connection from the ConnectionManager singleton, runs one or more statements with a new
 * QueryRunner, and closes the connection in a finally block; a failed close is only logged. Login
 * checks the MD5 digest of the given password against the stored Pwd, and updateSessionKey stores
 * the key that checkSessionKey later looks up. Methods that run several statements issue them one
 * by one on the same connection, so steps that already ran stay applied if a later one throws.
 */
package com.evberel.db;

import com.evberel.bean.User;
import com.evberel.exception.DBException;
import com.evberel.exception.PwdIsNullException;
import com.evberel.exception.PwdNotMatchException;
import com.evberel.exception.UserIdIsNullException;
import com.evberel.exception.UserIdNotExist;
import com.evberel.util.MD5;
import com.evberel.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class UserManager {
	/**
	 * Shared by all instances; used only for warnings about failed closes and for queries whose
	 * SQLException is swallowed or rethrown.
	 */
	private static Logger logger = Logger.getLogger(UserManager.class
			.getName());

	/**
	 * Uses the same joined query as login but returns only CompanyId. There is no blank-id check
	 * here, so a null or empty id simply matches no row and ends in UserIdNotExist.
	 */
	public Integer getUserCompanyId(String userId) throws DBException,
		UserIdNotExist, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			Map<String, Object> result = runner.query(conn, "SELECT A.CompanyId, A.Pwd, A.HideWelcome, B.CompanyName " +
					"FROM T_User_Info AS A LEFT JOIN T_Company_Info AS B " +
					"ON A.CompanyId = B.CompanyId " +
					"WHERE A.UserId = ?", new MapHandler(), userId);
			// MapHandler yields null when no row matches, which is the only signal that the user
			// is missing.
			if(result == null) {
				throw new UserIdNotExist();
			} else {
				// The value can still be null if the row's CompanyId column is null; callers
				// unboxing it must allow for that.
				return (Integer)result.get("CompanyId");
			}
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Checks run in a fixed order, and each failure has its own exception type: blank id, blank
	 * password, no connection, unknown user, then password mismatch. On success it returns a map
	 * with the keys companyId, hideWelcome and companyName.
	 */
	public Map<String, Object> login(String userId, String pwd)
			throws DBException, UserIdIsNullException, PwdIsNullException,
			PwdNotMatchException, UserIdNotExist, SQLException {
		// Blank input is rejected before a connection is taken, so no pooled connection is spent
		// on it; a value of only spaces counts as blank because of trim().
		if(userId == null || userId.trim().length() == 0)
			throw new UserIdIsNullException();
		if(pwd == null || pwd.trim().length() == 0)
			throw new PwdIsNullException();
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		Map<String,Object> map = new HashMap<String,Object>();
		QueryRunner runner = new QueryRunner();		
		try {
			Map<String, Object> result = runner.query(conn, "SELECT A.CompanyId, A.Pwd, A.HideWelcome, B.CompanyName " +
					"FROM T_User_Info AS A LEFT JOIN T_Company_Info AS B " +
					"ON A.CompanyId = B.CompanyId " +
					"WHERE A.UserId = ?", new MapHandler(), userId);
			if(result == null) {
				throw new UserIdNotExist();
			} else {
				String dbPwd = (String) result.get("Pwd");
				// Only the digest is compared. The stored Pwd must therefore be in the same
				// MD5.getMD5 form that add, update and updatePassword write.
				if (MD5.getMD5(pwd).equals(dbPwd)) {
					map.put("companyId", (Integer)result.get("CompanyId"));
					map.put("hideWelcome", (Integer)result.get("HideWelcome"));
					// Because of the LEFT JOIN, companyName is null when the user's CompanyId has
					// no row in T_Company_Info, while login still succeeds.
					map.put("companyName", (String)result.get("CompanyName"));
					return map;
				} else {
					throw new PwdNotMatchException();
				}
			}
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Returns the CompanyId and UserId of the row holding this session key, or null when no row
	 * matches. If several rows share the key, MapHandler keeps only the first.
	 */
	public Map<String, Object> checkSessionKey(String sessionKey)
		throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT CompanyId, UserId " +
					"FROM T_User_Info " +
					"WHERE SessionKey = ?", new MapHandler(), sessionKey);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public static void main(String[] args) {

	}

	/**
	 * Same lookup as login without the password check. It returns a fresh map with companyId and
	 * companyName, where companyName is null when no company row joins.
	 */
	public Map<String, Object> getUserCompanyInfo(String userId)
		throws DBException, UserIdNotExist, SQLException, UserIdIsNullException {
		if(userId == null || userId.trim().length() == 0)
			throw new UserIdIsNullException();
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		Map<String,Object> map = new HashMap<String,Object>();
		QueryRunner runner = new QueryRunner();
		try {
			Map<String, Object> result = runner.query(conn, "SELECT A.CompanyId, B.CompanyName " +
					"FROM T_User_Info AS A LEFT JOIN T_Company_Info AS B " +
					"ON A.CompanyId = B.CompanyId " +
					"WHERE A.UserId = ?", new MapHandler(), userId);
			if(result == null) {
				throw new UserIdNotExist();
			} else {
				map.put("companyId", (Integer)result.get("CompanyId"));
				map.put("companyName", (String)result.get("CompanyName"));
				return map;
			}
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Counts every row in T_User_Info, not only the rows of one company. It returns 0 when there
	 * is no connection, when the query fails, or when the driver returns the count as a type other
	 * than Long.
	 */
	public int getCompanyUsersNum() throws DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return 0;
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, "SELECT COUNT(*) FROM T_User_Info", new ScalarHandler(1));
			if(obj instanceof Long) {
				return ((Long)obj).intValue();
			} else {
				return 0;
			}
		} catch(SQLException e) {
			logger.warn("get count failed", e);
			return 0;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Builds one User per matching row. A groupId of 0 or less means all groups, and those rows
	 * are ordered by GroupId first. It returns null when no connection is available, and an empty
	 * list when nothing matches.
	 */
	public List<User> getCompanyUsers(int companyId, int groupId) throws DBException {
		List<User> users = new ArrayList<User>();
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return null;
		QueryRunner runner = new QueryRunner();
		try {
			List<Map<String, Object>> result = null;
			// With a group filter, group admins come first (IsGroupAdmin DESC), then names in
			// descending order.
			if(groupId > 0) {
				result = runner.query(conn, "SELECT UserId,Name,Email,IsAdmin,IsCreater,OperationFlag,ImgPath,GroupId,IsGroupAdmin " +
						"FROM T_User_Info " +
						"WHERE CompanyId = ? AND GroupId = ? " +
						"ORDER BY IsGroupAdmin DESC, Name DESC", new MyMapListHandler(), companyId, groupId);
			} else {
				result = runner.query(conn, "SELECT UserId,Name,Email,IsAdmin,IsCreater,OperationFlag,ImgPath,GroupId,IsGroupAdmin " +
						"FROM T_User_Info " +
						"WHERE CompanyId = ? " +
						"ORDER BY GroupId ASC, IsGroupAdmin DESC, Name DESC", new MyMapListHandler(), companyId);				
			}
			if(result == null)
				return users;
			for(Map<String,Object> item : result) {
				User user = new User();
				user.companyId = companyId;
				user.userId = (String) item.get("UserId");
				user.name = (String) item.get("Name");
				user.email = (String) item.get("Email");
				user.imgPath = (String) item.get("ImgPath");
				// An empty or blank ImgPath falls back to the default avatar. Otherwise the stored
				// file name is prefixed, so "a.png" becomes "images/upload/identity/a.png".
				if(user.imgPath == null || 
						user.imgPath.trim().length() == 0) {
					user.imgPath = "images/avatar_person.png";
				} else {
					user.imgPath = "images/upload/identity/" + user.imgPath;
				}
				// Each flag column counts as true only when Util.str2Int of its value equals 1.
				user.isAdmin = Util.str2Int(item.get("IsAdmin")) == 1;
				user.isCreater = Util.str2Int(item.get("IsCreater")) == 1;
				user.groupId = Util.str2Int(item.get("GroupId"));
				user.isGroupAdmin = Util.str2Int(item.get("IsGroupAdmin")) == 1;
				// OperationFlag holds comma-separated digits: position 0 is the export right and
				// position 1 the delete right. For example, "1,0" gives canExport true and
				// canDelete false. A null or blank flag leaves both fields at their User defaults.
				String operationFlag = (String) item.get("OperationFlag");
				if(operationFlag != null && operationFlag.trim().length() > 0) {
					user.canExport = Integer.parseInt(Util.getArrayValue(operationFlag.split(","), 0)) == 1;
					user.canDelete = Integer.parseInt(Util.getArrayValue(operationFlag.split(","), 1)) == 1;
				}
				// getExtInfo opens a second connection for each user while this one is still held,
				// so a list of n users uses n+1 connections in total.
				user.extInfo = getExtInfo(user.userId);
				users.add(user);
			}
			return users;
		} catch(SQLException e) {
			logger.warn("SQLException", e);
			throw new DBException();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Inserts a regular user whose password is stored as its MD5 digest. IsAdmin and IsCreater are
	 * 0, LoginNum starts at 0, and both dates are set by the database's NOW().
	 */
	public int add(String id, String name, int groupId, int isGroupAdmin, String email, 
			String imgPath, String password, int companyId) throws SQLException, DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			//注意最后的0,0表示默认不能导出也不能删除
			return runner.update(conn, "INSERT INTO " +
					"T_User_Info (UserId,CompanyId,Pwd,Name,Email," +
					"ImgPath,OperationFlag,IsAdmin,IsCreater," +
					"LoginNum,CreateDate,UpdateDate,GroupId,IsGroupAdmin) " +
					"VALUES (?,?,?,?,?,?,'0,0',0,0,0,NOW(),NOW(),?,?)", 
					new Object[]{id, companyId, MD5.getMD5(password), name, email,
					imgPath, groupId, isGroupAdmin});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Inserts the creator account with OperationFlag '1,1' and IsAdmin and IsCreater set to 1.
	 * GroupId and IsGroupAdmin are not listed, so the table defaults apply to them.
	 */
	public int addCreator(String id, String name, String email, 
			String imgPath, String password, int companyId) throws SQLException, DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			//注意1,1表示可以导出也可以删除
			return runner.update(conn, "INSERT INTO " +
					"T_User_Info (UserId,CompanyId,Pwd,Name,Email," +
					"ImgPath,OperationFlag,IsAdmin,IsCreater," +
					"LoginNum,CreateDate,UpdateDate) " +
					"VALUES (?,?,?,?,?,?,'1,1',1,1,0,NOW(),NOW())", 
					new Object[]{id, companyId, password, name, email,
					imgPath});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Name and Email are always overwritten. The password and the image are changed only when a
	 * non-blank value is given, so blank fields keep their stored values.
	 */
	public int update(String id, String name, String email, 
			String imgPath, String password)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		String sql = "UPDATE T_User_Info SET Name = ?, Email = ?";
		List<Object> params = new ArrayList<Object>();
		params.add(name);
		params.add(email);
		// Each optional column adds both a SET fragment and a parameter, which keeps placeholders
		// and values in the same order. With no password and no image the statement is "UPDATE
		// T_User_Info SET Name = ?, Email = ? WHERE UserId = ?" with params [name, email, id].
		if(password != null && password.trim().length() > 0) {
			sql += ", Pwd = ?";
			params.add(MD5.getMD5(password));
		}
		if(imgPath != null && imgPath.trim().length() > 0) {
			sql += ", ImgPath = ?";
			params.add(imgPath);
		}
		// The id is added last because the WHERE placeholder is the last one in the SQL.
		sql += " WHERE UserId = ?";
		params.add(id);
		try {
			return runner.update(conn, sql, params.toArray());
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Returns the number of rows changed, which is 0 when the id does not exist.
	 */
	public int updateIsAdmin(String id, int isAdmin)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "UPDATE T_User_Info SET IsAdmin = ? WHERE UserId = ?";
			return runner.update(conn, sql, new Object[]{isAdmin, id});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Stores the MD5 digest of the password, so login accepts the new password. The password is
	 * not checked for blank or null here.
	 */
	public int updatePassword(String id, String password)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "UPDATE T_User_Info SET Pwd = ? WHERE UserId = ?";				
			return runner.update(conn, sql, new Object[]{MD5.getMD5(password), id});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public int updateGroup(String id, int groupId, int isGroupAdmin)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "UPDATE T_User_Info SET GroupId = ?, IsGroupAdmin = ? WHERE UserId = ?";
			return runner.update(conn, sql, new Object[]{groupId, isGroupAdmin, id});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * The flag string is stored as given. getCompanyUsers reads it as "export,delete" digits such
	 * as "1,0".
	 */
	public int updateOperationFlag(String id, String flag)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "UPDATE T_User_Info SET OperationFlag = ? WHERE UserId = ?";
			return runner.update(conn, sql, new Object[]{flag, id});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Moves customer ownership (PermissionsId) and deal responsibility (ResponsibleUserId) from
	 * oldOwner to newOwner. Nothing is returned, and no count is checked.
	 */
	public void modifyOwner(String oldOwner, String newOwner) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "UPDATE T_Customer_Info SET PermissionsId = ? WHERE PermissionsId = ?";
			runner.update(conn, sql, new Object[]{newOwner, oldOwner});
			
			sql = "UPDATE T_Deal_Info SET ResponsibleUserId = ? WHERE ResponsibleUserId = ?";
			runner.update(conn, sql, new Object[]{newOwner, oldOwner});
			
			runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", oldOwner);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Returns only the number of T_User_Info rows deleted. The later statements still run when
	 * that number is 0.
	 */
	public int deleteUser(String id) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "DELETE FROM T_User_Info WHERE UserId = ?";
			int result = runner.update(conn, sql, id);
			
			// Tasks are deleted, not reassigned, when the user either created them or is
			// responsible for them.
			sql = "DELETE FROM T_Task_Info WHERE CreateUserId = ? OR ResponsibleUserId = ? ";
			runner.update(conn, sql, new Object[]{id, id});
			
			// The user's customers and deals are handed to the literal user id "admin" rather than
			// deleted.
			sql = "UPDATE T_Customer_Info SET PermissionsId = ? WHERE PermissionsId = ?";
			runner.update(conn, sql, new Object[]{"admin", id});
			
			sql = "UPDATE T_Deal_Info SET ResponsibleUserId = ? WHERE ResponsibleUserId = ?";
			runner.update(conn, sql, new Object[]{"admin", id});
			
			runner.update(conn, "DELETE FROM T_Customer_Permissions_Info WHERE CustomerId = ? ", id);
			
			return result;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Returns true when a row with this exact UserId exists. A failed query also returns true, so
	 * a caller looking for an unused id treats database errors as "taken". A missing connection
	 * returns false.
	 */
	public boolean IsUserIdExist(String userId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return false;
		QueryRunner runner = new QueryRunner();
		try {
			Map<String, Object> result = runner.query(conn, 
					"SELECT UserId FROM T_User_Info WHERE UserId = ?"
					, new MapHandler(), userId);
			if(result == null || result.size() == 0)
				return false;
			return true;
		} catch(SQLException e) {
			return true;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Records a login by setting LastLoginDate and LastLoginIP and adding 1 to LoginNum. It also
	 * stores the session key that checkSessionKey searches for. Returns the rows changed, which is
	 * 0 for an unknown id.
	 */
	public int updateSessionKey(String userId, String ip, String sessionKey)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, 
					"UPDATE T_User_Info SET LastLoginDate = NOW(), LoginNum = LoginNum + 1, " +
					"LastLoginIP = ?, SessionKey = ? WHERE UserId = ?", 
					new Object[]{ip, sessionKey, userId});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Same bookkeeping as updateSessionKey but leaves SessionKey untouched.
	 */
	public int updateLogin(String userId, String ip)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, 
					"UPDATE T_User_Info SET LastLoginDate = NOW(), LoginNum = LoginNum + 1, " +
					"LastLoginIP = ? WHERE UserId = ?", 
					new Object[]{ip, userId});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Sets the HideWelcome flag to 1, which login returns as hideWelcome.
	 */
	public int hideWelcome(String userId)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, 
					"UPDATE T_User_Info SET HideWelcome = 1 WHERE UserId = ?", 
					userId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Applies one field value to several users given as a semicolon-separated list. "u1;u2"
	 * performs two upserts and returns 2. The count is the number of ids processed, not the number
	 * of rows changed.
	 */
	public int updateUsersExtInfo(String ids, int fieldType, String value) throws DBException {
		if(ids == null || ids.length() == 0)
			return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		int num = 0;
		try {
			// String.split drops trailing empty pieces, so "u1;u2;" still yields two ids.
			for(String id : ids.split(";")) {
				String sql = "UPDATE T_User_Ext_Info SET FieldValue = ? WHERE UserId = ? AND FieldType = ?";
				int result = runner.update(conn, sql, new Object[]{value, id, fieldType});
				// An update that touches no row means the (UserId, FieldType) pair is missing, so
				// it is inserted instead.
				if(result == 0) {
					sql = "INSERT INTO T_User_Ext_Info (UserId, FieldType, FieldValue) values (?,?,?)";
					runner.update(conn, sql, new Object[]{id, fieldType, value});
				}
				num++;
			}
		} catch (SQLException e) {
			logger.warn("update user extinfo failed", e);
			throw new DBException();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
		return num;
	}

	/**
	 * Upsert for one user: try UPDATE first, and only if it changes no rows, INSERT. It returns
	 * the row count of whichever statement ran last.
	 */
	public int updateExtInfo(String id, int fieldType, String value) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "UPDATE T_User_Ext_Info SET FieldValue = ? WHERE UserId = ? AND FieldType = ?";
			int result = runner.update(conn, sql, new Object[]{value, id, fieldType});
			if(result > 0) {
				return result;
			}
			sql = "INSERT INTO T_User_Ext_Info (UserId, FieldType, FieldValue) values (?,?,?)";
			result = runner.update(conn, sql, new Object[]{id, fieldType, value});
			return result;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Returns the FieldValue for one user and field type, or null when no row exists. When
	 * duplicates exist, MapHandler keeps the first row.
	 */
	public String getExtInfoByType(String id, int type) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "SELECT FieldValue FROM T_User_Ext_Info WHERE UserId = ? AND FieldType = ?";
			Map<String, Object> result = runner.query(conn,
					sql, new MapHandler(), new Object[]{id, type});
			if(result == null)
				return null;
			else
				return (String) result.get("FieldValue");
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Maps FieldType to FieldValue for one user; an empty map means the user has no extension
	 * rows. If several rows share a FieldType, the later one overwrites the earlier in the map.
	 */
	public Map<Integer, String> getExtInfo(String id) throws DBException, SQLException {
		Map<Integer, String> extInfos = new HashMap<Integer, String>();
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			String sql = "SELECT FieldType, FieldValue FROM T_User_Ext_Info WHERE UserId = ?";
			List<Map<String, Object>> result = runner.query(conn,
					sql, new MyMapListHandler(), new Object[]{id});
			if(result == null)
				return null;
			for(Map<String, Object> item : result) {
				// The cast assumes the driver returns FieldType as an Integer; a different numeric
				// type would throw ClassCastException here.
				extInfos.put((Integer) item.get("FieldType"), (String) item.get("FieldValue"));
			}
			return extInfos;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Treats the system as installed once T_User_Info has at least one row. No connection, a
	 * failed query, or a non-Long count all give false.
	 */
	public boolean isInstalled() {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return false;
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner.query(conn, "SELECT COUNT(*) FROM T_User_Info", new ScalarHandler(1));
			if(obj instanceof Long) {
				int num = ((Long)obj).intValue();
				if(num > 0)
					return true;
				else
					return false;
			} else {
				return false;
			}
		} catch(SQLException e) {
			logger.warn("isInstalled failed", e);
			return false;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

}
