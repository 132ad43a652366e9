/*
 * Keeps each company's list of default note words. It reads them in OrderNum order, seeds them
 * from Config, and adds, edits, deletes and reorders single words. list throws DBException when no
 * connection is available and lets SQLException through. init returns nothing and gives the caller
 * no sign of failure, and the other writes report problems in their return value instead of
 * throwing. Every method opens its own connection and closes it in finally, logging a failed
 * close.
 */
package com.evberel.db;

import com.evberel.config.Config;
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

public class NoteDefaultWordManager {
	
	private static Logger logger = Logger.getLogger(NoteDefaultWordManager.class.getName());

	public List<Map<String, Object>> list(int companyId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT DefaultWordId,DefaultWord FROM T_Note_Default_Word WHERE CompanyId = ? ORDER BY OrderNum ASC", new MyMapListHandler(), new Object[] {companyId});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Seeds a company with the words from config.noteDefaultWord, all on one connection. It
	 * returns quietly on a negative companyId, a null or empty word array, or no connection.
	 */
	public void init(int companyId, String userId) {
		if (companyId < 0) {
			return;
		}
		Config config = Config.getInstance();
		String[] defaultWords = config.noteDefaultWord;
		if (defaultWords == null || defaultWords.length <= 0) {
			return;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return;
		}
		
		QueryRunner runner = new QueryRunner();
		try {
			for (String word : defaultWords) {
				// Each insert has its own catch, so a failing word is printed to stderr and the
				// loop goes on. A partial failure leaves the other words inserted and tells the
				// caller nothing.
				try {
					runner.update(conn, "INSERT INTO T_Note_Default_Word (CompanyId, DefaultWord, CreateDate, UpdateDate, CreateUserId, UpdateUserId) values (?, ?, NOW(), NOW(),?, ?) ", new Object[] {companyId, word, userId, userId});
				} catch (SQLException e) {
					e.printStackTrace();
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
	 * Returns the new DefaultWordId, or -1 for a null or empty word, a negative companyId, no
	 * connection or a failed insert.
	 */
	public int add(String defaultword, int companyId, String userId) {
		if (defaultword == null || defaultword.length() == 0) {
			return -1;
		}
		if (companyId < 0) {
			return -1;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return -1;
		}
		GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[] { "DefaultWordId" });
		try {
			runner.update(conn, "INSERT INTO T_Note_Default_Word (CompanyId, DefaultWord, CreateDate, UpdateDate, CreateUserId, UpdateUserId) values (?, ?, NOW(), NOW(),?, ?) ", companyId, defaultword, userId, userId);
			return ((Long)runner.getGeneratedKeys()).intValue();
		} catch (SQLException e) {
			logger.warn("create default word failed", e);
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
	 * Returns the row count. This is 0 for a negative id, a null or empty word, no matching row or
	 * a failed statement, and -1 only when no connection is available.
	 */
	public int update(int defaultWordId, String defaultWord, String userId) {
		if (defaultWordId < 0) {
			return 0;
		}
		if (defaultWord == null || defaultWord.length() == 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return -1;
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Note_Default_Word SET DefaultWord = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE DefaultWordId = ?", new Object[] {defaultWord, userId, defaultWordId});
		} catch (SQLException e) {
			logger.warn("update default word failed", e);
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
	 * Same results as update: 0 for a negative id, a missing row or a failure, and -1 for no
	 * connection.
	 */
	public int delete(int defaultWordId) {
		if (defaultWordId < 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return -1;
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "DELETE FROM T_Note_Default_Word WHERE DefaultWordId = ?", defaultWordId);
		} catch (SQLException e) {
			logger.warn("delete default word failed", e);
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
	 * Writes the OrderNum that list sorts by. Unlike the other writes it checks no id and returns
	 * 0, not -1, when no connection is available. So 0 here can mean no connection, no matching
	 * row or a failed statement.
	 */
	public int updateSort(int id, int order, String userId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return 0;
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Note_Default_Word SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE DefaultWordId = ?", new Object[]{order, userId, id});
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
