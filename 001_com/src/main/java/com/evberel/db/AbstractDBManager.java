/*
 * Shared helpers for subclasses that run SQL on a pooled connection from ConnectionManager: a
 * count query, a paged list query, a delete driven by a comma-separated id list, and placeholder
 * formatting of SQL text. Each query method borrows its own connection and closes it in a finally
 * block, so no connection outlives one call. Each method reports failure in its own way: the count
 * returns 0, the paged search throws DBException, and the delete skips the failing id.
 */
package com.evberel.db;

import com.evberel.exception.DBException;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public abstract class AbstractDBManager {
	private static Logger logger = Logger.getLogger(AbstractDBManager.class
            .getName());
	
	/**
	 * Reads the first column of the first row as the count. A value that is not a Long, a missing
	 * connection and a SQL error all give 0, so callers cannot tell an empty result from a
	 * failure.
	 */
	protected int getTotalNums(String sql, List<Object> params) {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            return 0;
        }

        QueryRunner runner = new QueryRunner();
        try {
            Object obj = runner.query(conn, sql, new ScalarHandler(1),
                    params.toArray());
            if (!(obj instanceof Long)) {
                return 0;
            } else {
            	 return ((Long) obj).intValue();
            }
           
        } catch (SQLException e) {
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
    
	protected List<Map<String, Object>> searchRecords(String sql, List<Object> params,
            int offset, int pageSize) throws DBException {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            // Without a connection the result is null, not an empty list or an exception.
            return null;
        }

        QueryRunner runner = new QueryRunner();
        try {
            // Appends a MySQL-style LIMIT offset, count clause, so sql must not already end in
            // one. For example, offset 20 and pageSize 10 return the 21st to 30th rows.
            sql += " LIMIT " + offset + ", " + pageSize;
            return runner.query(conn,sql, new MyMapListHandler(), params
                    .toArray());
        } catch (SQLException e) {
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
	 * sql must take exactly one placeholder, which is bound to each id in turn on one shared
	 * connection. For the input "3, ,x,7", the blank and "x" are skipped and sql runs for 3 and 7;
	 * an id is returned only if its update touched at least one row.
	 */
	protected List<Integer> deleteByIds(String deletedIds, String sql)
			throws DBException {
		List<Integer> clearIds = new ArrayList<Integer>();

		if (deletedIds == null || deletedIds.length() == 0) {
			return clearIds;
		}

		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}

		QueryRunner runner = new QueryRunner();
		try {
			String[] ids = deletedIds.split(",");
			for (String id : ids) {
				if (id == null || id.trim().length() == 0) {
					continue;
				}

				int deleteId = 0;
				try {
					deleteId = Integer.parseInt(id.trim());
				} catch (NumberFormatException ex) {
					continue;
				}

				try {
					int result = runner.update(conn, sql, deleteId);
					if (result >= 1) {
						clearIds.add(deleteId);
					}
				} catch (SQLException e) {
					continue;
				}
			}
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}

		return clearIds;
	}
	
	/**
	 * MessageFormat puts idx in place of {0}, so "T_Log{0}" with "2" gives "T_Log2". A null idx
	 * becomes empty so {0} vanishes instead of printing "null". Single quotes in sql act as
	 * MessageFormat quoting characters.
	 */
	protected String getSQL(String sql, String idx) {
	    if (idx == null) {
	        idx = "";
	    }
	    return MessageFormat.format(sql, idx);
	}
	
	/**
	 * field fills {1} and is not defaulted, so MessageFormat renders a null field as "null".
	 */
	protected String getSQL(String sql, String idx, String field) {
        if (idx == null) {
            idx = "";
        }
        return MessageFormat.format(sql, idx, field);
    }

}
