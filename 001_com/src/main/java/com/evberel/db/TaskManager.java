/*
 * Reads and writes task rows in T_Task_Info. Each public method borrows its own connection from
 * ConnectionManager, runs one or a few statements through DbUtils, and closes the connection in a
 * finally block, so calls share no state beyond the static logger. The four write methods after
 * add share one row filter: a task is touched only if TaskVisible is 1, or the caller is its
 * responsible user or creator. Finishing a task through updateStatus also writes a T_Note_Info row
 * on the same connection. add, getNotFinishTaskNum and getTotalNumInfo log SQLException and return
 * 0 or null, while the other methods pass it on.
 */
package com.evberel.db;

import com.evberel.config.Const;
import com.evberel.exception.DBException;
import com.evberel.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.GenKeyQueryRunner;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class TaskManager {
	
	private static Logger logger = Logger.getLogger(TaskManager.class.getName());
	
	/**
	 * create task
	 * @param taskTitle
	 * @param dueDate
	 * @param responsibleUserId
	 * @param categoryId
	 * @param taskVisible
	 * @param referenceUrl
	 * @param referenceTitle
	 * @param companyId
	 * @return generated task id, or 0 on failure
	 * @throws DBException 
	 */
	public int add(String taskTitle, Date dueDate, String responsibleUserId, int categoryId, int taskVisible, String referenceUrl, String referenceTitle, 
			int companyId, int referenceId, int referenceType, String userId) throws DBException {
		// A blank or whitespace-only title, or a company id of zero or less, returns 0 before any
		// connection is taken, so the caller gets the same 0 as for a failed insert.
		if(taskTitle == null || taskTitle.trim().length() == 0)
			return 0;
		if(companyId <= 0)
			return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		// The runner is told to report the TaskId column, and after update getGeneratedKeys hands
		// that key back through the ScalarHandler.
		GenKeyQueryRunner run = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"TaskId"});
		try {
			// CreateDate comes from the database clock and FinishFlag always starts at 0. userId
			// fills CreateUserId, which sits between CompanyId and ReferenceId, so the argument
			// order below differs from the method's parameter order.
			String sql = "INSERT INTO T_Task_Info (TaskTitle,DueDate,ResponsibleUserId,CategoryId,TaskVisible,ReferenceUrl,ReferenceTitle,CompanyId,CreateDate,CreateUserId,ReferenceId,ReferenceType,FinishFlag) VALUES (?,?,?,?,?,?,?,?,NOW(),?,?,?,0)";
			run.update(conn, sql, taskTitle, dueDate, responsibleUserId, categoryId, taskVisible, referenceUrl, referenceTitle, companyId, userId, referenceId, referenceType);
			// The generated key is cast to Long and narrowed to int to give the new task id.
			return ((Long) run.getGeneratedKeys()).intValue();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.warn("add task failed", e);
			return 0;
		} finally {
			try {
				// Closing in finally releases the connection on every path. A failed close is only
				// logged, so it never replaces the value being returned.
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * select all my tasks
	 * @param userId
	 * @return
	 * @throws DBException
	 * @throws SQLException
	 */
	public List<Map<String, Object>> getMyTasks(String userId) throws DBException, SQLException {
		// With no connection this returns null rather than throwing, so callers must check for
		// null.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner run = new QueryRunner();
		try {
			// Only open tasks (FinishFlag 0) for this responsible user are returned, earliest due
			// date first, with four columns per row.
			String sql = "SELECT TaskId,TaskTitle,DueDate,CategoryId FROM T_Task_Info WHERE FinishFlag = 0 AND ResponsibleUserId = ? ORDER BY DueDate ASC";
			return run.query(conn, sql, new MapListHandler(), userId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * select task list
	 * @param isAdmin
	 * @param referenceId
	 * @param referenceType
	 * @param userId
	 * @param filterType
	 * @param categoryId
	 * @param responsibleUserId
	 * @return
	 * @throws DBException
	 * @throws SQLException
	 */
	public List<Map<String, Object>> getList(boolean isAdmin, int referenceId, int referenceType, String userId, String filterType, int categoryId, String responsibleUserId) throws DBException, SQLException {
		// Returns null when no connection is available, as getMyTasks does.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner run = new QueryRunner();
		try {
			// Filter "2" lists open tasks the caller created but assigned to someone else,
			// optionally limited to one category. On this path isAdmin, responsibleUserId and the
			// reference arguments are ignored.
			if("2".equals(filterType)) {
				List<Map<String, Object>> result = null;
				if(categoryId > 0) {
					String sql2 = "SELECT * FROM T_Task_Info WHERE FinishFlag = 0 AND CategoryId = ? AND CreateUserId = ? AND ResponsibleUserId <> CreateUserId";
					result = run.query(conn, sql2, new MyMapListHandler(), categoryId, userId);
				} else {
					String sql2 = "SELECT * FROM T_Task_Info WHERE FinishFlag = 0 AND CreateUserId = ? AND ResponsibleUserId <> CreateUserId";
					result = run.query(conn, sql2, new MyMapListHandler(), userId);
				}
				return result;
			} else {
				// Values are added in the same order as the placeholders appended below, so any
				// new condition must append its SQL and its values together.
				List<Object> params = new ArrayList<Object>();
				int finishFlag = 0;
				// "1" selects finished tasks. Any other value, null included, selects open ones.
				if("1".equals(filterType)) {
					finishFlag = 1;
				}
				params.add(finishFlag);
				params.add(responsibleUserId);
				
				String sql = "SELECT * FROM T_Task_Info WHERE FinishFlag = ? AND ResponsibleUserId = ? ";
				if(categoryId > 0) {
					sql += " AND CategoryId = ?";
					params.add(categoryId);
				}
				// userId must be non-null here. When the caller views another user's list and is
				// not an admin, only tasks the caller created or tasks marked visible (TaskVisible
				// 1) are shown.
				if(!userId.equals(responsibleUserId) && !isAdmin) {
					sql += " AND (CreateUserId = ? OR TaskVisible = ?) ";
					params.add(userId);
					params.add(1);
				}
				// The reference filter applies only for a positive referenceId, and referenceType
				// is used only in that case. Example: filter "1", category 5, caller "a" viewing
				// "b" as non-admin, referenceId 0 gives params [1, "b", 5, "a", 1].
				if(referenceId > 0) {
					sql += " AND ReferenceId = ? AND ReferenceType = ? ";
					params.add(referenceId);
					params.add(referenceType);
				}
				return run.query(conn, sql, new MyMapListHandler(), params.toArray());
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
	 * Returns the number of rows deleted. That count is 0 for a bad id or blank user, for a
	 * missing task, or for a private task whose responsible user and creator both differ from the
	 * caller.
	 */
	public int delete(int taskId, String userId) throws DBException, SQLException {
		if(taskId <= 0)
			return 0;
		if(userId == null || userId.trim().length() == 0)
			return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner run = new QueryRunner();
		try {
			// A TaskVisible value other than 0 or 1 matches neither branch, so such rows can never
			// be deleted here.
			String sql = "DELETE FROM T_Task_Info WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
			return run.update(conn, sql, taskId, userId, userId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * status is written straight into FinishFlag. The follow-up note is written only when status
	 * is 1 and the update changed at least one row.
	 */
	public int updateStatus(int taskId, int status, String userId) throws DBException, SQLException {
		if(taskId <= 0)
			return 0;
		if(userId == null || userId.trim().length() == 0)
			return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner run = new QueryRunner();
		try {
			String sql = "UPDATE T_Task_Info SET FinishFlag = ?, UpdateDate = NOW() WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
			int result = run.update(conn, sql, status, taskId, userId, userId);
			if(result > 0 && status == 1){
				String sql_detailId = "SELECT ReferenceId, ReferenceType, ReferenceTitle, TaskTitle, CompanyId FROM T_Task_Info WHERE TaskId = ?";
				List<Map<String, Object>> taskDetailInfo = run.query(conn, sql_detailId, new MyMapListHandler(), taskId);
				
				// The note is inserted only when the read-back finds exactly one row.
				if(taskDetailInfo != null && taskDetailInfo.size() == 1){
					int r_type = Util.str2Int(taskDetailInfo.get(0).get("ReferenceType"));
					
					Object dealName = null;
					// DealId defaults to -1 and DealName to null. Both copy the task's reference
					// only when its reference type equals Const.TYPE_DEAL.
					Object dealId = -1;
					if(r_type == Const.TYPE_DEAL) {
						dealId = taskDetailInfo.get(0).get("ReferenceId");
						dealName = taskDetailInfo.get(0).get("ReferenceTitle");
					}
					// The note takes its subject from the task's reference, its remark from the
					// task title and its company from the task. It is visible (NoteVisible 1) and
					// is created and updated by the caller. NoteDate uses the application clock,
					// while CreateDate and UpdateDate use the database clock.
					run.update(conn, "INSERT INTO T_Note_Info (NoteType,SubjectId,SubjectName,SubjectType,AttachFiles,NoteDate,NextContactDate,Remark,NoteVisible,PermissionsId,CompanyId,DealId,DealName,CreateUserId,UpdateUserId,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW())",
							new Object[]{Const.NOTE_TYPE_FINISHTASK,taskDetailInfo.get(0).get("ReferenceId"),taskDetailInfo.get(0).get("ReferenceTitle"),r_type,null,new Date(),null,taskDetailInfo.get(0).get("TaskTitle"),1,null,taskDetailInfo.get(0).get("CompanyId"),dealId,dealName,userId,userId});
				}
			}
			// The caller gets the FinishFlag update count; the note insert does not change it.
			return result;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public int updateDueDate(int taskId, Date newDueDate, String userId) throws DBException, SQLException {
		if(taskId <= 0)
			return 0;
		if(userId == null || userId.trim().length() == 0)
			return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner run = new QueryRunner();
		try {
			// Only DueDate changes. UpdateDate is left as it was, unlike in updateStatus.
			String sql = "UPDATE T_Task_Info SET DueDate = ? WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
			return run.update(conn, sql, newDueDate, taskId, userId, userId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public int update(int taskId, String taskTitle, Date dueDate, String responsibleUserId, int categoryId, int taskVisible, String userId) throws DBException, SQLException {
		if(taskId <= 0)
			return 0;
		if(userId == null || userId.trim().length() == 0)
			return 0;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner run = new QueryRunner();
		try {
			// The WHERE filter is checked against the row's current values, so the caller may make
			// a task private or reassign it in this call as long as the existing row passes.
			String sql = "UPDATE T_Task_Info SET TaskTitle = ?, DueDate = ?, ResponsibleUserId = ?, CategoryId = ?, TaskVisible = ? WHERE TaskId = ? AND (TaskVisible = 1 OR (TaskVisible = 0 AND (ResponsibleUserId = ? OR CreateUserId = ?)))";
			return run.update(conn, sql, taskTitle, dueDate, responsibleUserId, categoryId, taskVisible, taskId, userId, userId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * get whole counts for tasks
	 * @param userId
	 * @param type -1：逾期未做，1：今天期满，2：明天期满，3：本周期满，其他：下周期满
	 * @return
	 */
	public int getNotFinishTaskNum(String userId, int type) {
		// A missing connection yields 0, which looks the same as having no matching tasks.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return 0;
		List<Object> sqlParams = new ArrayList<Object>();
		sqlParams.add(userId);
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Task_Info WHERE FinishFlag = 0 AND ResponsibleUserId = ? ");
		
		// In MySQL, DATEDIFF(DueDate, NOW()) counts whole days from today to the due date,
		// ignoring time of day, so a negative value means the due date has passed.
		if(type == Const.CONDITION_TYPE_OVERDUE){//delayed
			sql.append(" AND DATEDIFF(DueDate, NOW()) < 0");
		} else if(type == Const.CONDITION_TYPE_TODAY){//today is due date
			sql.append(" AND DATEDIFF(DueDate, NOW()) = 0");
		} else if(type == Const.CONDITION_TYPE_TOMORROW){//tomorrow is due date
			sql.append(" AND DATEDIFF(DueDate, NOW()) = 1");
		} else if(type == Const.CONDITION_TYPE_THISWEEK){//this week 
			Calendar calendar   =   new   GregorianCalendar();   
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 gives Monday=1
			// through Saturday=6 and Sunday=0. Sunday is then remapped to 7.
			int dayOfWeek   =   calendar.get(Calendar.DAY_OF_WEEK)-1;   //   以周一为首日
			if(dayOfWeek == 0 ){ dayOfWeek = 7; }		//curr day
			// The range spans Monday to Sunday of the current week. Example: on Wednesday
			// dayOfWeek is 3, so firstDay is -2 (Monday) and lastDay is 4 (Sunday).
			int lastDay =  7 - dayOfWeek;
			int firstDay = dayOfWeek * -1 + 1;
			
			sql.append(" AND DATEDIFF(DueDate, NOW()) >= ? AND DATEDIFF(DueDate, NOW()) <= ? ");
			sqlParams.add(firstDay);
			sqlParams.add(lastDay);
		} else {//next week
			Calendar calendar   =   new   GregorianCalendar();   
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			int dayOfWeek   =   calendar.get(Calendar.DAY_OF_WEEK)-1;   //   以周一为首日
			if(dayOfWeek == 0 ){ dayOfWeek = 7; }		//curr day
			// The range spans next Monday to next Sunday. Example: on Wednesday firstDay is 5 and
			// lastDay is 11; on Sunday firstDay is 1 and lastDay is 7.
			int firstDay = 7 - dayOfWeek + 0 + 1;
			int lastDay = firstDay + 6;
			sql.append(" AND DATEDIFF(DueDate, NOW()) >= ? AND DATEDIFF(DueDate, NOW()) <= ? ");
			sqlParams.add(firstDay);
			sqlParams.add(lastDay);
		}
		QueryRunner run = new QueryRunner();
		try {
			Object count = run.query(conn, sql.toString(), new ScalarHandler(1), sqlParams.toArray());
			// A result that is not a Long, null included, is reported as 0.
			if(!(count instanceof Long)){
				return 0;
			}
			return ((Long)count).intValue();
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
	
	public Map<String, Object> getTaskDetail(int taskId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner run = new QueryRunner();
		try {
			String sql = "SELECT TaskTitle, DueDate, ReferenceId, ResponsibleUserId, CategoryId, TaskVisible FROM T_Task_Info WHERE TaskId = ?";
			// MapHandler returns the first matching row as a map, or null when no task has that
			// id.
			return run.query(conn, sql, new MapHandler(), taskId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * get the total task numbers of user
	 * @param companyId
	 * @param userId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List<Map<String, Object>> getTotalNumInfo(int companyId, String userId, Date startDate, Date endDate) {
		// Returns one row per CategoryId with its task count (totalNum) for the company. A failed
		// query returns null, just like a missing connection.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		StringBuffer sql = new StringBuffer("SELECT count(*) AS totalNum, CategoryId FROM T_Task_Info WHERE companyId = ? ");
		
		List<Object> sqlParams = new ArrayList<Object>();
		sqlParams.add(companyId);
		// A null or blank userId counts tasks for every responsible user in the company.
		if(userId != null && userId.trim().length() > 0) {
			sql.append(" AND ResponsibleUserId = ? ");
			sqlParams.add(userId);
		}
		if(startDate != null) {
			// Because DATEDIFF compares calendar days only, both bounds are inclusive. A task
			// created at any time on the start or end day is counted.
			sql.append(" AND DATEDIFF(CreateDate, ?) >= 0 ");
			sqlParams.add(startDate);
		}
		if(endDate != null) {
			sql.append(" AND DATEDIFF(CreateDate, ?) <= 0 ");
			sqlParams.add(endDate);
		}
		
		sql.append(" GROUP BY CategoryId");
		QueryRunner run = new QueryRunner();
		try {
			return run.query(conn, sql.toString(), new MyMapListHandler(), sqlParams.toArray());
		} catch (SQLException e) {
			logger.warn("get count failed", e);
			return null;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}

}
