/*
 * Stores and edits a company's customer categories in T_Customer_Category. Each method takes its
 * own connection from ConnectionManager and closes it in a finally block, so calls share no state.
 * init seeds company-type categories from a comma-separated config value, and add returns the
 * generated key. list returns rows sorted by OrderNum, while update, delete and updateSort return
 * the number of affected rows. Every method except updateSort throws DBException when no
 * connection is available and passes SQLException on; updateSort logs the problem and returns 0.
 */
package com.evberel.db;

import com.evberel.config.Config;
import com.evberel.config.Const;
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

public class CustomerCategoryManager {
	private static Logger logger = Logger.getLogger(CustomerCategoryManager.class.getName());
	
	/**
	 * Inserts one category per non-blank piece of config.customerCategory: for "A, B,,C" the split
	 * gives four pieces, the empty one is skipped, and "A", "B" and "C" are stored trimmed, each
	 * with OrderNum 0. A null or blank config value returns before any connection is opened.
	 */
	public void init(int companyId, String userId) throws DBException, SQLException {
		Config config = Config.getInstance();
		String customerCategory = config.customerCategory;
		if(customerCategory == null || customerCategory.trim().length() == 0) return;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		String arrCate[] = customerCategory.split(",");
		try {
			for(String cate : arrCate) {
				if(cate == null || cate.trim().length() == 0) continue;
				// An SQLException on any piece stops the loop and propagates, so the pieces after
				// it are not inserted.
				runner.update(conn, "INSERT INTO T_Customer_Category (CategoryName, CategoryType, CompanyId, CreateDate, CreateUserId, OrderNum) values (?, ?, ?, NOW(), ?, 0)", 
						cate.trim(), Const.CUSTOMER_CATEGORY_COMPANY, companyId, userId);
			}
		} finally {
			// A failure to close is only logged, so it never replaces the query's result or
			// exception.
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public List<Map<String, Object>> list(int companyId, int categoryType) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			// Rows that share an OrderNum, such as freshly added ones with 0, have no fixed order
			// among themselves.
			return runner.query(conn, "SELECT CategoryId, CategoryName,Color FROM T_Customer_Category " +
					"WHERE CompanyId = ? AND CategoryType = ? ORDER BY OrderNum ASC", 
					new MyMapListHandler(), companyId, categoryType);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public int add(int companyId, String name, int categoryType, String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CategoryId"});
		try {
			runner.update(conn, "INSERT INTO T_Customer_Category (CategoryName, CategoryType, CompanyId, CreateDate, CreateUserId, OrderNum) values (?, ?, ?, NOW(), ?, 0)", 
					name, categoryType, companyId, userId);
			// The key is read back as a Long and narrowed to int; a driver that returns another
			// type would raise ClassCastException after the row is already inserted.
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
	 * Name and color are written together, so callers must pass the current color to keep it; the
	 * result is the count of changed rows, 0 for an unknown id.
	 */
	public int update(int categoryId, String name, String color,String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Customer_Category SET CategoryName = ? , Color = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CategoryId = ?", 
						name,color, userId, categoryId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public int delete(int categoryId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "DELETE FROM T_Customer_Category WHERE CategoryId = ?", categoryId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Never throws: a missing connection and an SQL failure both yield 0, the same value as an id
	 * that matched no row.
	 */
	public int updateSort(int categoryId, int order, String userId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return 0;
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Customer_Category SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ?" + 
					" WHERE " +
					"CategoryId = ?", order, userId, categoryId);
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
