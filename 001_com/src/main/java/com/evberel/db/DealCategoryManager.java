/*
 * Manages a company's deal categories in T_Deal_Category_Info. list reads id, name and color in
 * OrderNum order, add inserts a name and returns the generated DealCategoryId, and update sets
 * name and color. delete removes a category by id and updateSort sets OrderNum. Each method opens
 * its own connection and closes it in finally, logging any failure to close; a missing connection
 * raises DBException in every method except updateSort, which returns 0.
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
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class DealCategoryManager {
	private static Logger logger = Logger.getLogger(DealCategoryManager.class.getName());
	
	public List<Map<String, Object>> list(int companyId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT DealCategoryId,DealCategoryName,Color FROM "+
					"T_Deal_Category_Info WHERE CompanyId = ? ORDER BY OrderNum ASC", 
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
	 * No Color or OrderNum is given here, so those columns hold whatever the table supplies until
	 * update or updateSort writes them.
	 */
	public int add(int companyId, String name, String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"DealCategoryId"});
		try {
			runner.update(conn, "INSERT INTO T_Deal_Category_Info (DealCategoryName, CompanyId, CreateDate, CreateUserId) VALUES (?, ?, NOW(), ?)", 
					name, companyId, userId);
			return ((Long)runner.getGeneratedKeys()).intValue();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Name and color are always written together; returns the number of rows changed, 0 for an
	 * unknown id.
	 */
	public int update(int id, String name, String color, String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Deal_Category_Info SET DealCategoryName = ?, Color = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE DealCategoryId = ?", 
					name, color, userId, id);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Removes only the category row; this method touches no other table.
	 */
	public int delete(int categoryId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "DELETE FROM T_Deal_Category_Info WHERE DealCategoryId = ?", categoryId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Failures are logged and reported as 0, which callers cannot tell apart from an id that
	 * matched no row.
	 */
	public int updateSort(int categoryId, int order, String userId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return 0;
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Deal_Category_Info SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ?" + 
					" WHERE " +
					"DealCategoryId = ?", order, userId, categoryId);
		} catch (SQLException e) {
			logger.warn("update order failed", e);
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
