/*
 * Stores and reads follow-up notes in T_Note_Info and keeps the last-contact fields of the linked
 * customer and deal rows in step with them. Each method gets its own connection from
 * ConnectionManager, throws DBException when none is available and closes it in a finally block,
 * so calls share no connection or transaction state. Only add wraps its writes in a transaction.
 * updateCustomerNote runs its two updates separately: first the note, then the customers whose
 * LastNoteId points at it. Notes written by add carry NoteType 2, the value that the search, count
 * and export queries filter on.
 */
package com.evberel.db;

import com.evberel.config.Const;
import com.evberel.exception.DBException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.GenKeyQueryRunner;
import org.apache.commons.dbutils.MyMapHandler;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class NoteManager {
	/**
	 * Used by every method to log failures that are not rethrown, such as errors while closing a
	 * connection.
	 */
	private static Logger logger = Logger.getLogger(NoteManager.class
			.getName());

	/**
	 * 添加跟进记录
	 * 
	 * @param subjectId
	 *            关联对象ID(如:某个客户，某个联系人,某个商机 等)[必填]
	 * @param subjectName
	 *            关联标题名称(如:某个客户名称,某个联系人名称,某个商机标题等) [必填]
	 * @param subjectType
	 *            0-客户,1-联系人,2-商机 [必填]
	 * @param attachFiles
	 *            相关附件
	 * @param noteDate
	 *            联系时间 [必填]
	 * @param nextContactDate
	 *            下次联系时间
	 * @param remark
	 *            备注内容 [必填]
	 * @param noteVisible
	 *            记录可见性
	 * @param permissionsId
	 *            权限用户(可多个，多个ID之间用英文逗号分开)
	 * @param parentCustomerId
	 *            关联联系人所属客户ID
	 * @param companyId
	 *            所在公司ID [必填]
	 * @param userId
	 *            添加记录用户ID [必填]
	 * @param dealId
	 *            关联商机ID
	 * @param dealName
	 *            关联商机名称
	 * @param invalidContact
	 *            无效联系
	 * @return
	 * @throws DBException
	 */
	public int add(int subjectId, String subjectName, int subjectType,
			String attachFiles, Date noteDate, Date nextContactDate,
			String remark, int noteVisible, String permissionsId,
			int parentCustomerId, int companyId, String userId, String userName,int dealId,String dealName,boolean invalidContact)
			throws DBException {
		// A non-positive subject id is rejected before any connection is taken. Callers get -1
		// here, 0 after a database failure, and the generated NoteId otherwise.
		if (subjectId <= 0) {
			return -1;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		try {
			// 记录和客户、商机的更新在一个事务中，出错时都不保存
			conn.setAutoCommit(false);
			// Asks for the generated NoteId column so the new key can be stored below as the
			// customers' LastNoteId.
			GenKeyQueryRunner runner = new GenKeyQueryRunner(
					new ScalarHandler(), new String[] { "NoteId" });
			
			
			// ------- 添加跟进记录
			runner
					.update(
							conn,
							"INSERT INTO T_Note_Info (NoteType,SubjectId,SubjectName,SubjectType,AttachFiles,NoteDate,NextContactDate,Remark,NoteVisible,PermissionsId,CompanyId,DealId,DealName,CreateUserId,UpdateUserId,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW())",
							2, subjectId, subjectName,
							subjectType, attachFiles, noteDate,
							nextContactDate, remark, noteVisible,
							permissionsId, companyId, dealId, dealName, userId, userId);
			// The key is read straight after the insert on the same runner, arrives as a Long and
			// is narrowed to int.
			int id = ((Long) runner.getGeneratedKeys()).intValue();

			if (subjectType == Const.TYPE_COMPANY
					|| subjectType == Const.TYPE_PEOPLE) {// 客户或联系人
				String updateSQL = null;
				// Parameters are added in the placeholder order of whichever statement is chosen,
				// so the two branches add different values in the middle.
				List<Object> params = new ArrayList<Object>();
				params.add(id);
				params.add(noteDate);
				// A valid contact also moves LastContactStatisticsDate to noteDate, giving
				// parameters id, noteDate, noteDate, nextContactDate, userId, subjectId. An
				// invalid contact leaves that column untouched but still records the note as the
				// latest.
				if (invalidContact == false) {
					updateSQL = "UPDATE T_Customer_Info SET LastNoteId = ?, LastContactDate = ?, LastContactStatisticsDate = ?, NextContactDate = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ? ";
					params.add(noteDate);
					params.add(nextContactDate);
				} else {
					updateSQL = "UPDATE T_Customer_Info SET LastNoteId = ?, LastContactDate = ?, NextContactDate = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerId = ? ";
					params.add(nextContactDate);
				}
				
				
				params.add(userId);
				params.add(subjectId);
				// For a contact, the OR clause lets one statement update both the contact row and
				// its parent customer row. Both then hold this note as LastNoteId, so later edits
				// through updateCustomerNote reach both.
				if (subjectType == Const.TYPE_PEOPLE) {// 联系人同时更新所属客户
					updateSQL += " OR CustomerId = ? ";
					params.add(parentCustomerId);

				}
				
				runner.update(conn, updateSQL, params.toArray());
			}
			
			// A linked deal gets its LastContactDate whatever the subject type; num counts the
			// deal rows changed.
			if(dealId > 0){
				int num = runner.update(conn, "UPDATE T_Deal_Info SET LastContactDate = ?, UpdateDate = NOW() WHERE DealId = ?",noteDate,dealId);
				// Customers linked through T_Customer_Deal_Info are stamped only when the note's
				// subject is the deal itself and that deal row exists. Customer and contact
				// subjects were already updated above.
				if(num > 0 && subjectType==Const.TYPE_DEAL){//商机
					runner.update(conn, "UPDATE T_Customer_Info SET LastContactDate = ?, UpdateDate = NOW() WHERE CustomerId IN (SELECT CustomerId FROM T_Customer_Deal_Info WHERE DealId = ?)",
							noteDate,dealId);
				}
			}
			// Nothing is visible to other connections until this commit, so a failure in any
			// statement above discards the note and the customer and deal updates together.
			conn.commit();
			return id;
		} catch (SQLException e) {
			logger.warn("add note failed", e);
			e.printStackTrace();
			try {
				// A rollback failure is only logged, and the method still falls through to return
				// 0.
				conn.rollback();
			} catch (SQLException e1) {
				logger.warn("rollback failed", e1);
			}
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
		// Reached only after an SQLException has been logged and the note rolled back.
		return 0;
	}


	/**
	 * 删除指定跟进记录
	 * 
	 * @param id
	 *            跟进记录ID
	 * @param isAdmin
	 *            是否是管理员
	 * @param userId
	 *            删除用户ID
	 * @param subjectId
	 *            关联关系ID
	 * @return
	 * @throws DBException
	 */
	public int delete(int id, boolean isAdmin, String userId, int subjectId)
			throws DBException, SQLException {
		// Non-positive ids return 0 without touching the database. Otherwise the result is the
		// number of rows deleted, so 0 also means the note was missing or belonged to another
		// user.
		if (id <= 0) {
			return 0;
		}
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		// Unlike add, SQL errors propagate to the caller; the finally block still closes the
		// connection.
		try {
			int result = -1;
			if (isAdmin) {// 管理员可删除任意记录
				result = runner.update(conn,
						"DELETE FROM T_Note_Info WHERE NoteId = ?", id);
			} else if (userId != null && userId.trim().length() != 0) {
				// Non-admin users can delete only notes whose CreateUserId matches their own id.
				result = runner.update(conn,
						"DELETE FROM T_Note_Info WHERE NoteId = ? AND CreateUserId = ?",
						new Object[] { id, userId });
			} else {
				// A null or blank user id deletes nothing and runs no query.
				result = 0;
			}
			return result;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * 列出销售管家所服务的所有公司的相关跟进记录
	 * 
	 * @param subjectIds
	 *            为以逗号分隔的ID型如：“26,14,8”表示26,14,8三个相关主体对象的跟进记录
	 * @return
	 * @throws DBException
	 */
	public List<Map<String, Object>> listCustomerNotes(String subjectIds, int companyId)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// 每个ID作为绑定参数传入
			StringBuilder placeholders = new StringBuilder();
			// companyId goes first because its placeholder comes before the IN list. For "26,14,8"
			// the list becomes "?,?,?" with parameters companyId, "26", "14", "8"; each piece is
			// trimmed and bound as a string.
			List<Object> params = new ArrayList<Object>();
			params.add(companyId);
			if (subjectIds != null) {
				for (String subjectId : subjectIds.split(",")) {
					if (placeholders.length() > 0) {
						placeholders.append(",");
					}
					placeholders.append("?");
					params.add(subjectId.trim());
				}
			}
			// Only a null subjectIds leaves the list empty, since an empty string splits into one
			// empty id. IN (NULL) keeps the SQL valid and matches no rows.
			if (placeholders.length() == 0) {
				placeholders.append("NULL");
			}
			
			// SubjectType below 2 keeps notes with subject type 0 or 1 only. Results are newest
			// NoteDate first, with ties broken by creation time.
			String sql = "SELECT * FROM T_Note_Info WHERE CompanyId = ? AND SubjectType < 2 AND SubjectId IN ( "
				+ placeholders
				+ ") ORDER BY NoteDate DESC , CreateDate DESC";
			
			return runner.query(conn, sql,
					new MyMapListHandler(), params.toArray());
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public List<Map<String, Object>> listDealNotes(int dealId,
			boolean isExport, int companyId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		String sql = "SELECT * FROM T_Note_Info WHERE DealId = ? AND CompanyId = ? ORDER BY NoteDate DESC , CreateDate DESC ";
		// The export form keeps only NoteType 2 rows, the type add writes; the normal form returns
		// every note type linked to the deal.
		if(isExport){
			sql = "SELECT * FROM T_Note_Info WHERE NoteType = 2 AND DealId = ? AND CompanyId = ? ORDER BY NoteDate DESC , CreateDate DESC ";
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, sql,
					new MyMapListHandler(), dealId, companyId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Overwrites the note's subject, deal link, date, attachments and remark, and returns the
	 * number of rows changed. Unlike add, it does not touch customer or deal last-contact fields.
	 */
	public int updateDealNote(int noteId, int subjectId, String subjectName,
			int subjectType, String remark, Date noteDate, String attachFiles,
			int dealId, String dealName, String userId) throws DBException,
			SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			return runner
					.update(
							conn,
							"UPDATE T_Note_Info SET SubjectId = ?, SubjectName = ?, SubjectType = ?, NoteDate = ?, AttachFiles = ?, Remark = ?, DealId = ?, DealName = ?, UpdateDate = NOW(),UpdateUserId = ? WHERE NoteId = ?",
							new Object[] { subjectId, subjectName, subjectType,
									noteDate, attachFiles, remark, dealId,
									dealName, userId, noteId });
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public int updateCustomerNote(int noteId, String remark, Date noteDate,
			Date nextContactDate, String attachFiles, String userId)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// The two updates are not wrapped in an explicit transaction as they are in add.
			int num = runner
					.update(
							conn,
							"UPDATE T_Note_Info SET NoteDate = ?, NextContactDate = ?, AttachFiles = ?, Remark = ?, UpdateDate = NOW(),UpdateUserId = ? WHERE NoteId = ?",
							new Object[] { noteDate, nextContactDate,
									attachFiles, remark, userId, noteId });
			if (num > 0) {// 该记录为客户最后跟进记录时同步更新客户联系时间
				// Matching on LastNoteId changes only customers whose latest note is this one;
				// after add, that includes both a contact and its parent customer.
				// LastContactStatisticsDate is set here even for a note that add recorded as an
				// invalid contact.
				runner
						.update(
								conn,
								"UPDATE T_Customer_Info SET LastContactDate = ?, LastContactStatisticsDate = ?, NextContactDate = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE LastNoteId = ? ",
								new Object[] { noteDate, noteDate,
										nextContactDate, userId, noteId });
			}
			// Returns the count of note rows changed, not customer rows.
			return num;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * 修改跟进记录的备注
	 * 
	 * @param noteId
	 *            跟进记录ID
	 * @param remark
	 *            备注内容
	 * @param userId
	 *            修改用户ID
	 * @return
	 */
	public int updateRemark(int noteId, String remark, String userId)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// Only Remark and the update audit columns change; customer last-contact fields are
			// left alone.
			return runner
					.update(
							conn,
							"UPDATE T_Note_Info SET Remark = ?, UpdateDate = NOW(),UpdateUserId = ? WHERE NoteId = ?",
							new Object[] { remark, userId, noteId });
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}

	}
	
	/**
	 * 搜索跟进记录总数
	 * @param companyId
	 * @param key
	 * @param isAdmin
	 * @param isGroupAdmin
	 * @param groupId
	 * @param loginUserId
	 * @return
	 * @throws DBException
	 * @throws SQLException
	 */
	public int searchTotalNum(int companyId, String key,boolean isAdmin,boolean isGroupAdmin,
			int groupId,String loginUserId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		// companyId and the LIKE pattern are bound first because every query variant starts with
		// those two placeholders. A key of "abc" becomes "%abc%", which matches that text anywhere
		// in Remark.
		List<Object> params = new ArrayList<Object>();
		QueryRunner runner = new QueryRunner();
		params.add(companyId);
		params.add("%" + key + "%");
		try {
			String sql = "SELECT COUNT(*) FROM T_Note_Info WHERE NoteType = 2 AND CompanyId = ? AND Remark like ? ";
			// Ordinary users see notes on customers visible to everyone, or private to themselves.
			// Group admins see those visible to everyone, or private to a member of their group in
			// this company. The unfiltered query applies only when isAdmin is set and isGroupAdmin
			// is not, because the group branch wins when both are true.
			if(isAdmin == false && isGroupAdmin == false){
				// The inner join also drops notes whose SubjectId has no T_Customer_Info row,
				// notes that the admin count would include.
				sql = "SELECT COUNT(*) FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId = ?))";
				params.add(Const.VISIBLE_EVERYONE);
				params.add(Const.VISIBLE_PERSON);
				params.add(loginUserId);
			}else if(isGroupAdmin){
				sql = "SELECT COUNT(*) FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId IN (SELECT UserId FROM T_User_Info WHERE CompanyId = ? AND GroupId = ?)))";
				params.add(Const.VISIBLE_EVERYONE);
				params.add(Const.VISIBLE_PERSON);
				params.add(companyId);
				params.add(groupId);
			}
			Object obj = runner.query(conn, sql,
					new ScalarHandler(1), params.toArray());
			// COUNT(*) is read from column 1; any result other than a Long yields 0.
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long) obj).intValue();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public List<Map<String, Object>> search(int companyId, String key,boolean isAdmin,boolean isGroupAdmin,
			int groupId,String loginUserId,int offset, int pageSize) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		List<Object> params = new ArrayList<Object>();
		QueryRunner runner = new QueryRunner();
		params.add(companyId);
		params.add("%" + key + "%");
		try {
			StringBuffer sql = new StringBuffer(
					"SELECT * FROM T_Note_Info WHERE NoteType = 2 AND CompanyId = ? AND Remark like ? ORDER BY NoteDate DESC, CreateDate DESC ");
			// Uses the same three visibility branches and parameter order as searchTotalNum, so
			// that count matches the rows paged here.
			if(isAdmin == false && isGroupAdmin == false){
				sql = new StringBuffer("SELECT A.* FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId = ?)) ORDER BY A.NoteDate DESC, A.CreateDate DESC ");
				params.add(Const.VISIBLE_EVERYONE);
				params.add(Const.VISIBLE_PERSON);
				params.add(loginUserId);
			}else if(isGroupAdmin){
				sql = new StringBuffer("SELECT A.* FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteType = 2 AND A.CompanyId = ? AND A.Remark like ? AND (B.Visible = ? OR (B.Visible = ? AND B.PermissionsId IN (SELECT UserId FROM T_User_Info WHERE CompanyId = ? AND GroupId = ?))) ORDER BY A.NoteDate DESC, A.CreateDate DESC ");
				params.add(Const.VISIBLE_EVERYONE);
				params.add(Const.VISIBLE_PERSON);
				params.add(companyId);
				params.add(groupId);
			}
			// The int offset and pageSize are appended after ORDER BY in MySQL's LIMIT offset,
			// count form. For example, offset 20 with pageSize 10 returns the 21st to 30th
			// matching notes.
			sql.append(" LIMIT ").append(offset).append(", ").append(pageSize);
			return runner.query(conn, sql
					.toString(), new MyMapListHandler(), params.toArray());
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * Counts every note created by the user, with no company or note-type filter; used for paging
	 * getUserNotes.
	 */
	public int getUserNotesTotalNum(String createUserId)
			throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			Object obj = runner
					.query(
							conn,
							"SELECT COUNT(*) FROM T_Note_Info WHERE CreateUserId = ? ",
							new ScalarHandler(1), createUserId);
			if (!(obj instanceof Long)) {
				return 0;
			}
			return ((Long) obj).intValue();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public List<Map<String, Object>> getUserNotes(String createUserId,
			int offset, int pageSize) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// Sorts by NoteDate alone, without the CreateDate tie-break that the other listings
			// use.
			StringBuffer sql = new StringBuffer(
					"SELECT * FROM T_Note_Info WHERE CreateUserId = ? ORDER BY NoteDate DESC");
			sql.append(" LIMIT ").append(offset).append(", ").append(pageSize);
			return runner.query(conn, sql
					.toString(), new MyMapListHandler(), createUserId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	/**
	 * 跟进记录的创建者和所属公司（CreateUserId, CompanyId），没有该记录时返回null
	 */
	public Map<String, Object> getNoteOwner(int noteId) throws DBException,
			SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		try {
			return new QueryRunner().query(conn,
					"SELECT CreateUserId, CompanyId FROM T_Note_Info WHERE NoteId = ?",
					new MyMapHandler(), noteId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	public Map<String, Object> getNoteDetail(int noteId) throws DBException,
			SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try {
			// The inner join returns a row only when SubjectId matches a T_Customer_Info row, and
			// adds that customer's Name and Type to the note fields.
			return runner
					.query(
							conn,
							"SELECT A.NoteId, A.NoteDate, A.SubjectId, A.Remark, A.CreateUserId, A.CreateDate, B.Name, B.Type FROM T_Note_Info AS A INNER JOIN T_Customer_Info AS B ON A.SubjectId = B.CustomerId WHERE A.NoteId = ?",
							new MyMapHandler(), noteId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

	
}
