/*
 * Reads and edits company groups in T_Company_Group_Info. Before writing, add and update check on
 * the same connection that no other group of the company already uses the name. delete removes the
 * group and then clears the group of its members in T_User_Info. The read methods throw on a
 * missing connection, while add, update and delete report problems through return codes and log or
 * print SQL errors.
 */
package com.evberel.db;

import com.evberel.exception.DBException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.GenKeyQueryRunner;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class GroupManager {
	private static Logger logger = Logger.getLogger(GroupManager.class.getName());
	
	/**
	 * Looks the group up by GroupId alone, without checking its company; an unknown id gives an
	 * empty list.
	 */
	public List<Map<String, Object>> getGroupInfo(int groupId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, 
					"SELECT GroupId,GroupName FROM " +
					"T_Company_Group_Info " +
					"WHERE GroupId = ? ", 
					new MyMapListHandler(), groupId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * The query has no ORDER BY, so the groups come back in no specified order.
	 */
	public List<Map<String, Object>> list(int companyId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, 
					"SELECT GroupId,GroupName FROM " +
					"T_Company_Group_Info " +
					"WHERE CompanyId = ? ", 
					new MyMapListHandler(), companyId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Returns the new GroupId, or -1 for an empty name, a negative companyId, no connection, a
	 * name the company already uses, or any SQL failure. The name is compared as given, without
	 * trimming.
	 */
	public int add(String name, int companyId, String userId) {
		if(name == null || name.length() == 0) return -1;
		if(companyId < 0) return -1;
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return -1;
		QueryRunner lookupRunner = new QueryRunner();
		try {
			// a group with the same name already exists in this company
			Object[] result = lookupRunner.query(conn, "SELECT GroupId FROM T_Company_Group_Info " +
					"WHERE CompanyId = ? AND GroupName = ?", 
					new ArrayHandler(), companyId, name);
			// The connection is closed here because this early return comes before the try whose
			// finally would close it.
			if(result != null) {
				DbUtils.closeQuietly(conn);
				return -1;
			}
		} catch (SQLException e1) {
			logger.warn("check group name failed", e1);
			DbUtils.closeQuietly(conn);
			return -1;
		}
		
		GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"GroupId"});
		try {
			runner.update(conn, "INSERT INTO T_Company_Group_Info (CompanyId, GroupName, CreateDate, UpdateDate, CreateUserId, UpdateUserId) values (?, ?, NOW(), NOW(),?, ?) ", 
					companyId, name, userId, userId);
			return ((Long)runner.getGeneratedKeys()).intValue();
		} catch (SQLException e) {
			logger.warn("create group failed", e);
			return -1;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	/**
	 * Returns the number of rows changed; it returns 0 for a negative id, an empty name, a name
	 * clash or an SQL failure, and -1 when no connection is available. Excluding groupId from the
	 * check lets a group keep its own name: renaming group 5 to its current name finds no other
	 * row and the update proceeds.
	 */
	public int update(int groupId, int companyId, String name, String userId) {
		if(groupId < 0) return 0;
		if(name == null || name.length() == 0) return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return -1;
		QueryRunner runner = new QueryRunner();
		try {
			// another group of this company already uses the name
			Object[] result = runner.query(conn, "SELECT GroupId FROM T_Company_Group_Info " +
					"WHERE CompanyId = ? AND GroupName = ? AND GroupId <> ?", 
					new ArrayHandler(), companyId, name, groupId);
			if(result != null) {
				DbUtils.closeQuietly(conn);
				return 0;
			}
		} catch (SQLException e1) {
			logger.warn("check group name failed", e1);
			DbUtils.closeQuietly(conn);
			return 0;
		}
		try {
			return runner.update(conn, "UPDATE T_Company_Group_Info SET GroupName = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE GroupId = ?",
					name, userId, groupId);
		} catch (SQLException e) {
			e.printStackTrace();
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
	 * Returns the number of group rows deleted, clearing the members afterwards on the same
	 * connection. A negative id returns 0 before any connection is taken, and a missing connection
	 * returns -1.
	 */
	public int delete(int groupId) {
		if(groupId < 0) return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return -1;
		QueryRunner runner = new QueryRunner();
		try {
			int result = runner.update(conn, "DELETE FROM T_Company_Group_Info WHERE GroupId = ?", groupId);
			// members of the deleted group lose their group and group admin flag
			runner.update(conn, "UPDATE T_User_Info SET GroupId = 0, IsGroupAdmin = 0 WHERE GroupId = ?", groupId);
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
}
