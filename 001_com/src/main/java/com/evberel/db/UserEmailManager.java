/*
 * Keeps per-user mail account settings in T_User_Email, keyed by UserId. add inserts a row, update
 * rewrites every setting column of the row for a user, and getUserEmailSetting reads that row back
 * as a map. Each method opens its own connection, throws DBException when none is available,
 * passes SQLException on, and closes the connection in finally.
 */
package com.evberel.db;

import com.evberel.exception.DBException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.MyMapHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;

public class UserEmailManager {

	private static Logger logger = Logger.getLogger(UserEmailManager.class.getName());
	
	/**
	 * id fills UserId and isSSL is stored as 1 or 0. CreateDate and UpdateDate both start at the
	 * database's NOW(), and the return value is the insert count.
	 */
	public int add(String id, String host, int port, String username,
			String userpwd, boolean isSSL, String email, String sign)
			throws SQLException, DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null)
			throw new DBException();
		String sql = "INSERT INTO T_User_Email (UserId,Host,Port,UserName,UserPwd,IsSSL,EmailAddress,EmailSign,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,?,?,NOW(),NOW())";
		QueryRunner run = new QueryRunner();
		try {
			return run.update(conn, sql, new Object[]{id, host, port, username, userpwd, (isSSL ? 1 : 0), email, sign});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Returns the number of rows changed. A 0 means no row exists for that user, and this method
	 * does not create one.
	 */
	public int update(String id, String host, int port, String username,
			String userpwd, boolean isSSL, String email, String sign)
			throws SQLException, DBException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null)
			throw new DBException();
		String sql = "UPDATE T_User_Email SET Host = ?, Port = ?, UserName = ?, UserPwd = ?, IsSSL = ?, EmailAddress = ?, EmailSign = ?, UpdateDate = NOW() WHERE UserId = ?";
		QueryRunner run = new QueryRunner();
		try {
			// id goes last because it fills the WHERE UserId placeholder, not the first SET
			// column.
			return run.update(conn, sql, new Object[]{host, port, username, userpwd, (isSSL ? 1 : 0), email, sign, id});
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public Map<String, Object> getUserEmailSetting(String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner run = new QueryRunner();
		try {
			String sql = "SELECT * FROM T_User_Email WHERE UserId = ?";
			// The whole row, every column, comes back as a map built by MyMapHandler.
			return run.query(conn, sql, new MyMapHandler(), userId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

}
