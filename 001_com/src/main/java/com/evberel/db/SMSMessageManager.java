/*
 * Records outgoing SMS messages in T_Company_SMS_Msg_Info and lists them, newest first, either by
 * the customer id stored with each message or by its parent customer id. Each method opens its own
 * connection and closes it in finally.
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

public class SMSMessageManager {
	private static Logger logger = Logger.getLogger(SMSMessageManager.class
			.getName());

	public int add(String mobiles, String msg, int customerId,
			int parentCustomerId, String sendUserId) throws DBException {
		// Blank mobiles, blank message text or a non-positive customer id return 0 before any
		// connection is taken, the same value a failed insert returns; a successful insert returns
		// 1.
		if (mobiles == null || mobiles.trim().length() == 0) {
			return 0;
		}
		if (msg == null || msg.trim().length() == 0) {
			return 0;
		}
		if (customerId <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner
					.update(conn,
							"INSERT INTO T_Company_SMS_Msg_Info (mobiles,msg,CustomerId,ParentCustomerId,SendUserId,CreateDate) VALUES (?,?,?,?,?,NOW())",
							new Object[] { mobiles, msg, customerId,
									parentCustomerId, sendUserId });
		} catch (SQLException e) {
			// SQL errors are logged and swallowed here, so only a missing connection reaches the
			// caller, as DBException.
			e.printStackTrace();
			logger.warn("add sms message failed", e);
			return 0;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public List<Map<String, Object>> getPeopleSMSMsg(int customerId)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			// With no connection this listing returns null instead of throwing DBException as add
			// does, so callers must handle null as well as an empty list.
			return null;
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner
					.query(
							conn,
							"SELECT * FROM T_Company_SMS_Msg_Info WHERE CustomerId = ? ORDER BY CreateDate DESC",
							new MyMapListHandler(), customerId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public List<Map<String, Object>> getCompanySMSMsg(int parentCustomerId)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			return null;
		}
		QueryRunner runner = new QueryRunner();
		try {
			// Matches the ParentCustomerId that add stored with each message, rather than its
			// CustomerId.
			return runner
					.query(
							conn,
							"SELECT * FROM T_Company_SMS_Msg_Info WHERE ParentCustomerId = ? ORDER BY CreateDate DESC",
							new MyMapListHandler(), parentCustomerId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
}
