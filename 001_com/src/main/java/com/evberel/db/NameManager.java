/*
 * Backs a name lookup that merges customers and deals into one list of rows with id, label and
 * value columns. searchName always selects the company's customers whose Name contains the term.
 * It then appends one of three UNION clauses for deals, chosen by the caller's rights, and runs
 * the combined query on a single connection that it closes in finally.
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

public class NameManager {
	
	private static Logger logger = Logger.getLogger(NameManager.class.getName());
	
	public List<Map<String, Object>> searchName(int companyId, String term, boolean isAdmin, String loginUserId, int groupId) throws DBException, SQLException {
		// A null or blank term returns null, not an empty list, and no connection is taken.
		if (term == null || term.trim().length() == 0) {
			return null;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		
		// Columns are aliased so both halves of the UNION line up. Deal rows reuse the same names
		// and put the literal 3 in the Type position.
		StringBuffer sql = new StringBuffer(
			"SELECT CustomerId AS id, LastContactDate, Type, PermissionsId as ShowUserId, Name as label, Name as value FROM T_Customer_Info " +
			"WHERE CompanyId = ? AND Name like ?"
		);
		QueryRunner runner = new QueryRunner();
		try {
			// Admins see every deal of the company. The trailing ORDER BY and LIMIT apply to the
			// whole union, capping the combined list at 50 rows. Each "%"+term+"%" turns term "ab"
			// into "%ab%", a substring match; a % or _ inside the term still acts as a wildcard.
			if (isAdmin) {
				sql.append(" UNION ")
				.append("SELECT A.DealId AS id, A.LastContactDate, 3, ResponsibleUserId as ShowUserId, A.Name as label, A.Name as value FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId ")
				.append("WHERE A.CompanyId = ?")
				.append(" AND A.Name like ?")
				.append(" ORDER BY LastContactDate DESC LIMIT 0, 50");
				return runner.query(conn, sql.toString(), new MyMapListHandler(), 
						new Object[] {
					companyId, 
					"%" + term + "%", 
					companyId, 
					"%" + term + "%"
				});
				
			} else if (groupId <= 0) {
				// Without a group, a deal is kept when its customer has Visible 1, or Visible 4
				// with PermissionsId equal to loginUserId. The seven parameters follow the
				// placeholder order: companyId and the pattern twice, then 1, 4 and loginUserId.
				sql.append(" UNION ")
				.append("SELECT A.DealId AS id, A.LastContactDate, 3, ResponsibleUserId as ShowUserId, A.Name as label, A.Name as value FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId ")
				.append("WHERE A.CompanyId = ?")
				.append(" AND A.Name like ?")
				.append(" AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId = ?))")
				.append(" ORDER BY lastContactDate DESC LIMIT 0, 50");
				return runner.query(conn, sql.toString(), new MyMapListHandler(), 
						new Object[] {
					companyId, 
					"%" + term + "%", 
					companyId, 
					"%" + term + "%", 
					1, 
					4, 
					loginUserId
				});
				
			} else {
				// With a group, a Visible 4 customer counts when its PermissionsId is any user of
				// the same company and groupId. That gives eight parameters: two per name clause,
				// then 1, 4, companyId and groupId.
				sql.append(" UNION ")
				.append("SELECT A.DealId AS id, A.LastContactDate, 3, ResponsibleUserId as ShowUserId, A.Name as label, A.Name as value FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId ")
				.append("WHERE A.CompanyId = ?")
				.append(" AND A.Name like ?")
				.append(" AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId IN (SELECT UserId FROM T_User_Info WHERE CompanyId = ? AND GroupId = ?)))")
				.append(" ORDER BY lastContactDate DESC LIMIT 0, 50");
				return runner.query(conn, sql.toString(), new MyMapListHandler(), 
						new Object[] {
					companyId, 
					"%" + term + "%", 
					companyId, 
					"%" + term + "%", 
					1, 
					4, 
					companyId, 
					groupId
				});
			}
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
}
