/*
 * Reads every row of T_Delete_Customer_Info as a list of column maps, through one connection that
 * is closed afterwards.
 */
package com.evberel.db;

import com.evberel.exception.DBException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;

public class DeleteCustomerManager {
	private static Logger logger = Logger.getLogger(DeleteCustomerManager.class.getName());

	/**
	 * Returns null when no connection is available but turns an SQLException into a logged
	 * DBException, so callers must handle both outcomes.
	 */
	public List<Map<String,Object>> getList()throws DBException{
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return null;
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT * FROM T_Delete_Customer_Info", new MyMapListHandler());
		} catch (SQLException e) {
			logger.warn(e);
			throw new DBException();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
}
