/*
 * Records import runs and reads back a sample of the customers linked to an import. Each method
 * gets its own connection from ConnectionManager and throws DBException when none is available.
 * SQLException from the statement reaches the caller. The connection is closed in finally, and a
 * failed close is logged rather than thrown.
 */
package com.evberel.db;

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

public class ImportManager {
	private static Logger logger = Logger.getLogger(ImportManager.class.getName());
	
	public int add(String type, String fileName, int companyId, String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		// The runner is told to fetch the ImportId key; add reads it back after the insert as a
		// Long and narrows it to int.
		GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[] { "ImportId" });
		try {
			runner.update(conn, "INSERT INTO T_Import_Info (ImportType, FileName, CompanyId, CreateDate, CreateUserId) values (?, ?, ?, NOW(), ?)", type, fileName, companyId, userId);
			return ((Long)runner.getGeneratedKeys()).intValue();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public List<Map<String, Object>> getTop5Customer(int importId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// The self join drops customers whose ParentCustomerId has no matching row. With no
			// ORDER BY, the database picks which five rows come back.
			return runner.query(conn, 
					"SELECT A.CustomerId, A.Name, A.ParentCustomerId, B.Name AS ParentCustomerName " +
					"FROM T_Customer_Info AS A INNER JOIN T_Customer_Info AS B ON A.ParentCustomerId = B.CustomerId " +
					"WHERE A.Type = ? AND A.ImportId = ? LIMIT 0, 5",
					new MyMapListHandler(), 
					new Object[] {Const.TYPE_PEOPLE, importId});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
}
