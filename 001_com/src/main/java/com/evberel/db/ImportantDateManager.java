/*
 * Stores dates attached to customers and finds the ones falling on a given month and day. The two
 * reads throw DBException when no connection is available and let SQLException through. The four
 * writes catch SQLException and report through their return value instead: add gives -1 on any
 * failure, while delete and the two updates give -1 for no connection and 0 for a negative id or a
 * failed statement. Every method opens and closes its own connection, so calls share no state.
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
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class ImportantDateManager {
	
	private static Logger logger = Logger.getLogger(ImportantDateManager.class.getName());
	
	/**
	 * Matches on month and day; a row saved with year 0 matches whatever year is passed, while any
	 * other stored year matches only that year. The inner join leaves out dates whose customer row
	 * is missing.
	 */
	public List<Map<String, Object>> getLastImportDates(int year, int month, int day) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT A.LastGenerateDate, A.ImportantDateId,A.ImportantDateType,B.Name,B.PermissionsId,B.Type,B.CompanyId,A.CustomerId FROM T_ImportantDate_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.ImportantDateMonth = ? AND A.ImportantDateDay = ? AND (A.ImportantDateYear = 0 OR A.ImportantDateYear = ?) ", new MapListHandler(), new Object[] {month, day, year});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Lists one customer's dates, newest CreateDate first; like getLastImportDates it throws when
	 * no connection is available.
	 */
	public List<Map<String, Object>> list(int customerId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT ImportantDateId,ImportantDateType,ImportantDateMonth,ImportantDateDay,ImportantDateYear FROM T_ImportantDate_Info WHERE CustomerId = ? ORDER BY CreateDate DESC", new MyMapListHandler(), new Object[] {customerId});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Returns the generated ImportantDateId, or -1 when companyId is negative, no connection is
	 * available or the insert fails; the SQL error is logged, not thrown.
	 */
	public int add(int customerId, String type, int month, int day, int year, int companyId, String userId) {
		if (companyId < 0) {
			return -1;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return -1;
		}
		GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[] { "ImportantDateId" });
		try {
			runner.update(conn, "INSERT INTO T_ImportantDate_Info (CustomerId, ImportantDateType, ImportantDateMonth, ImportantDateDay, ImportantDateYear, CompanyId, CreateUserId, CreateDate,UpdateDate) values (?, ?, ?, ?, ?, ?, ?, NOW(), NOW()) ", customerId, type, month, day, year, companyId, userId);
			return ((Long)runner.getGeneratedKeys()).intValue();
		} catch (SQLException e) {
			logger.warn("create important date failed", e);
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
	 * Returns the number of rows deleted. This is 0 for a negative id, an id with no row or a
	 * failed statement, and -1 when no connection is available.
	 */
	public int delete(int importantDateId) {
		if (importantDateId < 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return -1;
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "DELETE FROM T_ImportantDate_Info WHERE ImportantDateId = ?", importantDateId);
		} catch (SQLException e) {
			logger.warn("delete important date failed", e);
			return 0;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public int update(int importantDateId, String type, int month, int day, int year, String userId) {
		if (importantDateId < 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return -1;
		}
		QueryRunner runner = new QueryRunner();
		try {
			// Setting LastGenerateDate back to null means an edited row reads back with no
			// generation time until updateLastGenerateDate stamps it again.
			return runner.update(conn, "UPDATE T_ImportantDate_Info SET ImportantDateType = ?, ImportantDateMonth = ?, ImportantDateDay = ?, ImportantDateYear = ?, UpdateDate = NOW(), UpdateUserId = ?, LastGenerateDate = null WHERE ImportantDateId = ?", new Object[] {type, month, day, year, userId, importantDateId});
		} catch (SQLException e) {
			logger.warn("update important date failed", e);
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
	 * Stamps LastGenerateDate with the database's NOW(); the same 0 and -1 results as delete
	 * apply.
	 */
	public int updateLastGenerateDate(int importantDateId) {
		if (importantDateId < 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return -1;
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_ImportantDate_Info SET LastGenerateDate = NOW() WHERE ImportantDateId = ?", importantDateId);
		} catch (SQLException e) {
			logger.warn("update LastGenerateDate failed", e);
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
