/*
 * Reads and writes sales deal records in a relational database through JDBC and Commons DbUtils.
 * It covers the deal row in T_Deal_Info, its linked customers in T_Customer_Deal_Info, system
 * notes in T_Note_Info and tasks in T_Task_Info. Each public method takes its own connection from
 * ConnectionManager, runs one or more statements and closes the connection in a finally block, so
 * calls share no state apart from the static logger. List, count and total queries build their
 * WHERE clause from a company filter plus optional fragments from getCommonSQL, keeping a
 * parameter list in the same order as the placeholders. Methods report a missing connection or SQL
 * error in different ways: some throw DBException, some let SQLException through, and some return
 * null, 0 or -1.
 */
package com.evberel.db;

import com.evberel.config.Const;
import com.evberel.exception.DBException;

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
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class DealManager {

	private static Logger logger = Logger.getLogger(DealManager.class.getName());		
	
	/**
	 * Overwrites a deal's editable fields and repoints its primary customer link. Both WHERE
	 * clauses include CompanyId, so a dealId that belongs to another company changes nothing. A
	 * SQLException from either statement becomes a DBException, and the cause is not logged.
	 */
	public int update(int dealId,
			int customerId,
			String customerName,
			int customerType,
			String name,
			String note,
			int categoryId,
			String responsibleUserId,
			float price,
			float commission,
			int companyId,
			String userId,
			String userName) throws DBException {
		
		// A blank name returns -1 before any connection is taken. userName is not used by this
		// method.
		if(name == null || name.trim().length() == 0)
			return -1;		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner runner = new QueryRunner();
		try{
	        // The two updates run on the same connection with no explicit transaction. The return
	        // value counts only the T_Deal_Info rows, so 0 means the company had no deal with that id.
	        int result = runner.update(conn,"UPDATE T_Deal_Info SET Name = ?, Note = ?, CategoryId = ?, ResponsibleUserId = ?, Price = ?, Commission = ?, CustomerId = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE DealId = ? AND CompanyId = ?",
	        		new Object[]{name, note, categoryId, responsibleUserId, price, commission, customerId, userId, dealId, companyId });	
	        // Only the link row with PrimaryFlag = 1 changes; secondary customers added through
	        // addDealCustomer keep their stored name and type.
	        runner.update(conn,"UPDATE T_Customer_Deal_Info SET CustomerId = ?, CustomerName = ?, CustomerType = ? WHERE DealId = ? AND PrimaryFlag = 1 AND CompanyId = ?",
	        		new Object[]{customerId, customerName, customerType, dealId, companyId});
	        return result;
		}catch(SQLException e){
			throw new DBException();
		}finally{			
			try {
				// The connection is closed whether the statements succeed or throw. A failure to
				// close is only logged, so it cannot replace the method's result or exception;
				// every method below repeats this pattern.
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	/**
	 * Creates a deal in pending status, links it to its first customer and writes a system note,
	 * returning the new DealId. customerId is stored both on the deal row and on the link row.
	 */
	public int add(int customerId, String customerName, int customerType, int primaryFlag,
			String name,
			String note,
			int categoryId,
			String responsibleUserId,
			int visible,
			String permissionsId,
			float price,
			float commission,
			int companyId,
			String userId) throws DBException{
		
		// A blank name returns -1. On a SQLException, the error is logged, the inserts are rolled
		// back and 0 is returned instead of being thrown, so callers must treat both 0 and -1 as
		// failure.
		if(name == null || name.trim().length() == 0)
			return -1;
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		
		if(conn == null)
			throw new DBException();
		
		try{						
			// The three inserts are one transaction: a failure leaves no deal behind.
			conn.setAutoCommit(false);
			// The runner is built to hand back the generated DealId column through a
			// ScalarHandler, which getGeneratedKeys reads after the first insert. The two later
			// inserts need that id, so the deal row must be inserted first.
			GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"DealId"});	
			runner.update(conn,"INSERT INTO T_Deal_Info (Name,Note,CategoryId,ResponsibleUserId,DealVisible,PermissionsId,Price,Commission,CompanyId,DealStatus,CustomerId,CreateUserId,UpdateUserId,CreateDate,UpdateDate,DealStatusChangeDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW(),NOW())",
	        		name, note, categoryId, responsibleUserId, visible, permissionsId, price, commission, companyId, Const.DEAL_STATUS_PENDING, customerId, userId, userId);	
	        
			//获取商机ID
	        Long dealId = (Long)runner.getGeneratedKeys();
	        
	        
	        // primaryFlag is stored as given. update only edits the link whose PrimaryFlag is 1,
	        // so a link stored with any other value is one that update will not change.
	        runner.update(conn,"INSERT INTO T_Customer_Deal_Info (DealId,CustomerId,CustomerName,CustomerType,PrimaryFlag,CompanyId,CreateDate) VALUES (?,?,?,?,?,?,NOW())",
	        		dealId.intValue(), customerId, customerName, customerType, primaryFlag, companyId);
	        
	        // The note's SubjectId and DealId both carry the new deal id, and SubjectName and
	        // DealName both carry the deal name. NoteDate is the current time and there is no next
	        // contact date.
	        runner.update(conn,"INSERT INTO T_Note_Info (NoteType,SubjectId,SubjectName,SubjectType,AttachFiles,NoteDate,NextContactDate,Remark,NoteVisible,PermissionsId,CompanyId,DealId,DealName,CreateUserId,UpdateUserId,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW())",
	        		Const.NOTE_TYPE_SYSTEM, dealId.intValue(), name, Const.TYPE_DEAL, "", new Date(), null, "1", 1, "", companyId, dealId.intValue(), name, userId, userId);
	        
	        // Committing only after all three inserts means other readers never see a deal without
	        // its customer link and note.
	        conn.commit();
	        return dealId.intValue();
		}catch(SQLException e){
			logger.warn("add note failed",e);
			e.printStackTrace();
			try {
				// Rollback discards whichever of the three inserts had already run. If rollback
				// itself fails, the error is logged and the method still falls through to return
				// 0.
				conn.rollback();
			} catch (SQLException e1) {
				logger.warn("rollback failed", e1);
			}
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed", e1);
			}
		}
		// Reached only after the catch block has run, so 0 here always means the insert
		// transaction failed.
		return 0;		
	}
	
	//获取商机信息
	public List<Map<String, Object>> getDealInfo(int dealId) throws DBException{
		// Returns the deal row joined with its customer's name, type, visibility and permissions.
		// The LEFT JOIN keeps the deal even when its customer row is missing, leaving those
		// columns null. There is no CompanyId filter, and a missing connection yields null rather
		// than an exception.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner runner = new QueryRunner();
		try{			
			return runner.query(conn,"SELECT A.*, B.Name AS CustomerName, B.Type AS CustomerType, B.Visible, B.PermissionsId FROM T_Deal_Info AS A LEFT JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE DealId = ? ",
	                new MyMapListHandler(), new Object[]{dealId});
		}catch(SQLException e){
			throw new DBException();
		}finally{			
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	//获取商机相关客户信息
	public List<Map<String, Object>> getDealCustomerInfo(int dealId) throws SQLException{
		// Unlike getDealInfo, a SQLException is not wrapped here and reaches the caller; a missing
		// connection gives null.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner runner = new QueryRunner();
		try{			
			// The INNER JOIN drops links whose customer row no longer exists, and the second LEFT
			// JOIN adds the parent customer's name, which is null when there is no parent. Sorting
			// by PrimaryFlag descending puts the primary customer first.
			return runner.query(conn,"SELECT A.DealId,A.CustomerId,B.Name,B.Type,A.PrimaryFlag, C.Name as ParentName, B.ParentCustomerId" +
					" FROM T_Customer_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId" +
					" LEFT JOIN T_Customer_Info AS C ON B.ParentCustomerId = C.CustomerId" +
					" WHERE A.DealId = ? ORDER BY A.PrimaryFlag DESC",
	                new MyMapListHandler(), new Object[]{dealId});
		}finally{			
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	/**
	 * Returns the single matching deal row with its customer name as a Map. It returns null when
	 * there is no connection, no row, or more than one row.
	 */
	public Map<String, Object> getNoteInfo(int dealId) throws DBException{
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner runner = new QueryRunner();
		try{			
			List<Map<String, Object>> result = runner.query(conn,"SELECT A.DealId, A.Name, A.Note, A.PermissionsId, A.CreateUserId, A.DealVisible, A.CustomerId, A.CompanyId, B.Name AS CustomerName FROM T_Deal_Info AS A LEFT JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.DealId = ? ",
	                new MyMapListHandler(), new Object[]{dealId});
			if(result != null && result.size() == 1)
				return result.get(0);
			else
				return null;
		}catch(SQLException e){
			throw new DBException();
		}finally{			
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	/**
	 * Replaces only the note text and the update stamp; the CompanyId condition makes a deal of
	 * another company return 0. SQLException propagates unwrapped.
	 */
	public int updateDealNote(int dealId, String note, String userId, int companyId) throws DBException, SQLException{
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner runner = new QueryRunner();
		try{
	        return runner.update(conn,"UPDATE T_Deal_Info SET Note = ?, UpdateUserId = ?, UpdateDate = NOW() WHERE DealId = ? AND CompanyId = ?",
	        		new Object[]{note, userId, dealId, companyId });	
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	//更新商机阶段
	public int updateDealStatus(int dealId, int dealStatus, String dealName, String userId, int companyId) throws DBException, SQLException{
		// Sets the new status and stamps DealStatusChangeDate, which the won-date filters and
		// getWonDealsInfo compare against, then records the change as a system note.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner runner = new QueryRunner();
		try{
	        int result = runner.update(conn,"UPDATE T_Deal_Info SET DealStatus = ?, UpdateUserId = ?, UpdateDate = NOW(),DealStatusChangeDate = NOW() WHERE DealId = ? AND CompanyId = ?",
	        		new Object[]{dealStatus, userId, dealId, companyId });	
	        /*记录该次更新LOG记录*/
	        if(result == 1){
	        	// The note is written only when exactly one deal row changed, so a wrong dealId or
	        	// company leaves no note. Remark holds the new status as text; for example, status
	        	// 3 is stored as "3".
	        	runner.update(conn,"INSERT INTO T_Note_Info (NoteType,SubjectId,SubjectName,SubjectType,AttachFiles,NoteDate,NextContactDate,Remark,NoteVisible,PermissionsId,CompanyId,DealId,DealName,CreateUserId,UpdateUserId,CreateDate,UpdateDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW())",
	            		Const.NOTE_TYPE_SYSTEM, dealId, null, Const.TYPE_DEAL, null, new Date(), null, String.valueOf(dealStatus), 1, null, companyId, dealId, dealName, userId, userId);
	        }
	        return result;
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	//增加商机相关客户
	public int addDealCustomer(int dealId, int customerId, String customerName, int customerType, int primaryFlag, int companyId) throws DBException, SQLException{
		// Adds one more customer to a deal and returns the inserted row count, 1 on success. The
		// code does no duplicate check before inserting.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner runner = new QueryRunner();
		try{
	        return runner.update(conn,"INSERT INTO T_Customer_Deal_Info (DealId,CustomerId,CustomerName,CustomerType,PrimaryFlag,CompanyId,CreateDate) VALUES (?,?,?,?,?,?,NOW())",
	        		new Object[]{dealId,customerId,customerName,customerType,primaryFlag,companyId});	       
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	//删除商机相关客户
	public int deleteDealCustomer(int dealId, int customerId) throws DBException, SQLException{
		// Matches on DealId and CustomerId only, so it removes every link for that pair, primary
		// or not, and returns how many rows were removed.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner runner = new QueryRunner();
		try{
	        return runner.update(conn,"DELETE FROM T_Customer_Deal_Info WHERE DealId = ? AND CustomerId = ? ",
	        		new Object[]{dealId, customerId});	       
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	/**
	 * Returns the deal's name. It gives null for a non-positive id, a missing row or a SQL error,
	 * which is logged rather than thrown; only a missing connection throws.
	 */
	public String getName(int id) throws DBException{
		if(id <= 0)
			return null;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner runner = new QueryRunner();
		try{
			
	        Object[] result = runner.query(conn,"SELECT Name FROM T_Deal_Info WHERE DealId = ?",
	                new ArrayHandler(), new Object[]{id});
	        // ArrayHandler yields an empty array when no row matches, and this check turns that
	        // into null.
	        if(result == null || result.length == 0)
	        	return null;
	        return result[0].toString();
		}catch(SQLException e){
			logger.warn("get deal failed",e);
			return null;
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	//删除商机
	public int delete(int dealId) throws DBException, SQLException{
		// Removes the deal and its customer links, notes and tasks whose ReferenceType is 3. The
		// child deletes run even when no deal row matched, and there is no CompanyId check.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			throw new DBException();
		QueryRunner runner = new QueryRunner();
		try{
	        // The four statements share one connection without setAutoCommit(false), unlike add.
	        // The returned count covers only T_Deal_Info rows.
	        int result = runner.update(conn,"DELETE FROM T_Deal_Info WHERE DealId = ?", dealId);
	        /*删除相关联的数据*/
	        runner.update(conn,"DELETE FROM T_Customer_Deal_Info WHERE DealId = ?", dealId);
	        runner.update(conn,"DELETE FROM T_Note_Info WHERE DealId = ?", dealId);
	        runner.update(conn,"DELETE FROM T_Task_Info WHERE ReferenceId = ? AND ReferenceType = 3", dealId);
	        return result;
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}	
	
	/*共用的SQL语句*/
	private StringBuffer getCommonSQL(List<Object> params, boolean isAdmin, int dealStatus, int categoryId, String responsibleUserId, 
			boolean isGroupAdmin, int groupId, Date startDate, Date endDate, Date wonStartDate, Date wonEndDate, String currentUserId, int companyId){
		// Builds the optional filter tail shared by listAll, listWonDealsTotalInfo and
		// listAllCount, appending each bound value to params in placeholder order. Callers must
		// add their own leading parameters first. Each fragment starts with AND, so the tail only
		// works after a WHERE clause. A zero or negative id, an empty user id and a null date each
		// skip their filter.
		StringBuffer sql = new StringBuffer();
		
		if(dealStatus > 0){    		
        	sql.append(" AND A.DealStatus = ? ");
        	params.add(dealStatus);
        }       
        if(categoryId > 0){       	
        	sql.append(" AND A.CategoryId = ? ");
        	params.add(categoryId);
        }        
        if(responsibleUserId != null && responsibleUserId.length() > 0){
        	sql.append(" AND A.ResponsibleUserId = ? ");
        	params.add(responsibleUserId);
        }
        if(startDate != null){        	
    		// MySQL's DATEDIFF compares calendar days. The start and end filters therefore include
    		// the whole boundary day; for example, a deal created late in the evening of the end
    		// day still passes.
    		sql.append(" AND DATEDIFF(A.CreateDate, ?) >= 0 ");
    		params.add(startDate);
        }
        if(endDate != null){
        	sql.append(" AND DATEDIFF(A.CreateDate, ?) <= 0 ");
        	params.add(endDate);
        }
        
        /*按赢单日期筛选*/
        if(wonStartDate != null || wonEndDate != null){
        	// Any won date forces the won status, so a dealStatus filter above set to another
        	// status leaves no rows. Example: categoryId 5 and only wonEndDate give " AND
        	// A.CategoryId = ? AND A.DealStatus = ? AND DATEDIFF(A.DealStatusChangeDate, ?) <= 0"
        	// with params 5, the won status and wonEndDate.
        	sql.append(" AND A.DealStatus = ? ");
    		params.add(Const.DEAL_STATUS_WON);	//赢单 
        }
        
        if(wonStartDate != null){
        	sql.append(" AND DATEDIFF(A.DealStatusChangeDate, ?) >= 0 ");
    		params.add(wonStartDate);
        }
        if(wonEndDate != null){
        	sql.append(" AND DATEDIFF(A.DealStatusChangeDate, ?) <= 0 ");
        	params.add(wonEndDate);
        }
        
		// Only the SQL fragment is returned; params has already been extended in place.
		return sql;
	}
	
	/*显示商机*/
	public List<Map<String, Object>> listAll(boolean isAdmin, int dealStatus, int categoryId, String responsibleUserId, 
			boolean isGroupAdmin, int groupId, Date startDate, Date endDate, Date wonStartDate, Date wonEndDate, String currentUserId, int offset, int pageSize, int companyId) throws DBException, SQLException{
		// Returns deals with their customer, filtered by company and getCommonSQL. The INNER JOIN
		// leaves out deals whose customer row is missing, and a missing connection gives null.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner runner = new QueryRunner();
		//pageSize 为 0 时不分页，只查询部分字段
		StringBuffer sql = new StringBuffer();
		if(pageSize == 0){ 
			sql.append("SELECT A.Name, A.Price, A.Commission, A.DealStatus, A.Note, A.ResponsibleUserId, A.CreateUserId, A.CategoryId, A.CreateDate, B.Name AS CustomerName FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? ");
		}else{
			sql.append("SELECT A.DealId, A.Name, A.Price, A.Commission, A.DealStatus, A.Note, A.ResponsibleUserId, A.CreateUserId, A.CustomerId, A.CategoryId, A.CreateDate,A.LastContactDate, B.Name AS CustomerName, B.Type AS CustomerType FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? ");
		}
		List<Object> params = new ArrayList<Object>();	
		/*加入的公司信息*/
		params.add(companyId);		
		
		sql.append(getCommonSQL(params, isAdmin, dealStatus ,categoryId ,responsibleUserId, 
				isGroupAdmin ,groupId, startDate, endDate, wonStartDate, wonEndDate, currentUserId, companyId));
		
		// Deals are ordered by status, and within each status the most recently contacted come
		// first.
		sql.append(" ORDER BY A.DealStatus ASC, A.LastContactDate DESC");
		
		if(pageSize > 0){
			// offset and pageSize are appended as literal numbers, not bound. A negative pageSize
			// also skips LIMIT but still selects the wider column set. Example: offset 40 and
			// pageSize 20 give " LIMIT 40, 20", the third page of twenty.
			sql.append(" LIMIT ").append(offset).append(", ").append(pageSize);
		}	            
        try{
        	return runner.query(conn,sql.toString(),
                                           new MyMapListHandler(), params.toArray());
        }finally{
        	try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	/*显示赢单情况的金额总计*/
	public List<Map<String, Object>> listWonDealsTotalInfo(boolean isAdmin, int dealStatus, int categoryId, String responsibleUserId, 
			boolean isGroupAdmin, int groupId, Date startDate, Date endDate, Date wonStartDate, Date wonEndDate, String currentUserId, int companyId) throws DBException, SQLException{
		// Returns a one-row list with the count, price total and commission total of won deals
		// that match the filters. Over no rows, COUNT is 0 and both SUMs are null.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner runner = new QueryRunner();
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) AS totalWonNum, sum(A.Price) AS totalMoney, sum(A.Commission) AS totalCommission FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? ");
		List<Object> params = new ArrayList<Object>();	
		/*加入的公司信息*/
		params.add(companyId);
		sql.append(getCommonSQL(params, isAdmin, dealStatus ,categoryId ,responsibleUserId, 
				isGroupAdmin ,groupId, startDate, endDate, wonStartDate, wonEndDate, currentUserId, companyId));
		// The won status is required even without won dates. When getCommonSQL has already added
		// it, the same condition appears twice without changing the result.
		sql.append(" AND A.DealStatus = ? ");
		params.add(Const.DEAL_STATUS_WON);
        try{
        	return runner.query(conn,sql.toString(),
                                           new MyMapListHandler(), params.toArray());
        }finally{
        	try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	public int listAllCount(boolean isAdmin, int dealStatus, int categoryId, String responsibleUserId, 
			boolean isGroupAdmin, int groupId, Date startDate, Date endDate, Date wonStartDate, Date wonEndDate, String currentUserId, int companyId) throws DBException, SQLException{
		// Counts rows with the same joins and filters as listAll, so it can size listAll's pages.
		// It returns 0 when there is no connection.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return 0;
		QueryRunner runner = new QueryRunner();
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? ");
		List<Object> params = new ArrayList<Object>();	
		/*加入的公司信息*/
		params.add(companyId);
		
		sql.append(getCommonSQL(params, isAdmin, dealStatus ,categoryId ,responsibleUserId, 
				isGroupAdmin ,groupId, startDate, endDate, wonStartDate, wonEndDate, currentUserId, companyId));
	            
	    try{
	    	Object obj = runner.query(conn,sql.toString(), new ScalarHandler(1),params.toArray());
			// The check guards the cast; a null or non-Long result counts as zero.
			if(!(obj instanceof Long))
				return 0;
			Long number = (Long)obj;		
			return number.intValue();
	    }finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	/**
	 * Lists the deals of the given customers in one company, optionally limited to one responsible
	 * user. SQLExceptions become DBException.
	 */
	public List<Map<String, Object>> listCustomerDeals(String customerIds, int companyId, String responsibleUserId) throws DBException{
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return null;
		QueryRunner runner = new QueryRunner();		
		try{
			StringBuffer sql = new StringBuffer("SELECT A.DealId, A.Name, A.Price, A.DealStatus, A.Note, A.ResponsibleUserId, A.CreateUserId, A.CategoryId, A.CustomerId, B.Name AS CustomerName, B.Type AS CustomerType FROM T_Deal_Info AS A INNER JOIN T_Customer_Info AS B ON A.CustomerId = B.CustomerId WHERE A.CompanyId = ? AND A.CustomerId IN (");
			//逗号分隔的客户ID逐个作为参数绑定
			List<Object> params = new ArrayList<Object>();
			params.add(companyId);
			// A null id list produces IN (NULL), which matches no row.
			if(customerIds == null){
				sql.append("NULL");
			}else{
				// The first customer id sits at params index 1 behind companyId, so a comma is
				// written only once params already holds an id. Example: " 3, 7" gives IN (?,?)
				// with params companyId, "3", "7"; an empty string yields one placeholder bound to
				// "".
				for(String customerId : customerIds.split(",")){
					if(params.size() > 1)
						sql.append(",");
					sql.append("?");
					params.add(customerId.trim());
				}
			}
			sql.append(")");
			//与列表一样，普通用户只看自己负责的商机
			if(responsibleUserId != null && responsibleUserId.length() > 0){
				sql.append(" AND A.ResponsibleUserId = ? ");
				params.add(responsibleUserId);
			}
			sql.append(" ORDER BY A.DealStatus ASC, A.LastContactDate DESC ");
	        return runner.query(conn,sql.toString(),
	                                           new MyMapListHandler(), params.toArray());
		}catch(SQLException e){
			throw new DBException();
		}finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	/**
	 * Counts a user's pending deals across all companies, since there is no CompanyId filter. A
	 * missing connection and a SQL error both give 0.
	 */
	public int getPendingDealNun(String userId){
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
			return 0;
		QueryRunner runner = new QueryRunner();
		try{			
			Object obj = runner.query(conn,"SELECT COUNT(*) FROM T_Deal_Info WHERE DealStatus = ? AND ResponsibleUserId = ? ", new ScalarHandler(1), new Object[]{Const.DEAL_STATUS_PENDING, userId});
			if(!(obj instanceof Long))
				return 0;
			Long number = (Long)obj;		
			return number.intValue();
		}catch(SQLException e){
			logger.warn("get count failed",e);
			return 0;
		}finally{			
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}	
	
	//按负责人、部门或公司统计各阶段的商机数量
	public List<Map<String, Object>> listDealsNum(int companyId, String responsibleUserId, int groupId, Date startDate, Date endDate) throws DBException{
		// Returns one row per DealStatus with its count. The scope is the responsible user if one
		// is given, otherwise the members of groupId via T_User_Info, otherwise the whole company;
		// the user and group scopes do not also filter by CompanyId.
		Connection conn = ConnectionManager.getInstance().getConnection();
		
		if(conn == null)
			return null;
		
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) AS DealNums, DealStatus FROM T_Deal_Info ");
		List<Object> params = new ArrayList<Object>();	
		
		if(responsibleUserId != null && responsibleUserId.length() > 0){
			sql.append(" WHERE ResponsibleUserId = ?");
			params.add(responsibleUserId);
		}else if(groupId > 0){
			sql.append(" WHERE ResponsibleUserId IN (SELECT UserId FROM T_User_Info WHERE GroupId = ?)");
			params.add(groupId);
		}else{
			sql.append(" WHERE CompanyId = ?");
			params.add(companyId);
		}
		
		// These conditions can start with AND because exactly one WHERE was added above.
		if(startDate != null){
    		sql.append(" AND DATEDIFF(CreateDate, ?) >= 0 ");
    		params.add(startDate);
        }
        if(endDate != null){
        	sql.append(" AND DATEDIFF(CreateDate, ?) <= 0 ");
        	params.add(endDate);
        }
        
        sql.append(" GROUP BY DealStatus");
        
		QueryRunner runner = new QueryRunner();
		try{	            
	        return runner.query(conn,sql.toString(),
	                                           new MyMapListHandler(), params.toArray());
		}catch(SQLException e){
			logger.warn("SQLException",e);
			throw new DBException();
		}finally{			
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
	
	//获取本周、本月或指定日期范围的赢单情况
	public List<Map<String, Object>> getWonDealsInfo(int companyId, int type, Date startDate, Date endDate){
		// Returns won totals per responsible user for the current week, the current month or a
		// custom DealStatusChangeDate range. An unrecognised type applies no date filter, and SQL
		// errors are logged and give null.
		Connection conn = ConnectionManager.getInstance().getConnection();
				
		if(conn == null)
			return null;
		StringBuffer sql = new StringBuffer("SELECT count(*) AS totalNum, SUM(Price) AS totalPrice, ResponsibleUserId FROM T_Deal_Info WHERE companyId = ? AND DealStatus = ? ");
		List<Object> params = new ArrayList<Object>();
		params.add(companyId);	
		params.add("2");
		
		if(type == Const.CONDITION_TYPE_THISWEEK){
			//查询距本周星期一的天数
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);//设置以星期一为一周的第一天
			// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting 1 gives Monday 1
			// through Saturday 6 and Sunday 0, which is then mapped to 7.
			int day = calendar.get(Calendar.DAY_OF_WEEK)-1;	//获取今天是本周的第几天		
			if(day == 0)	//如果是星期天
				day = 7;
			// Example: on a Wednesday, day is 3 and becomes -2, so DATEDIFF(DealStatusChangeDate,
			// NOW()) >= -2 keeps deals changed since Monday; on a Monday the bound is 0.
			day = day * -1 + 1;//获取本周星期一的日期差			
			sql.append(" AND DATEDIFF(DealStatusChangeDate, NOW()) >= ? ");
			params.add(day);
		}else if(type == Const.CONDITION_TYPE_THISMONTH){
			//查询距本月1号的天数
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());			
			int day = calendar.get(Calendar.DAY_OF_MONTH);			
			// Example: on the 15th, day becomes -14, so deals changed from the 1st of the month
			// onward pass.
			day = day * -1 + 1;//获取1号的日期差
			sql.append(" AND DATEDIFF(DealStatusChangeDate, NOW()) >= ? ");
			params.add(day);
		}else if(type == Const.CONDITION_TYPE_CUSTOME){
			// Both bounds are optional; with neither, every matching deal of the company is
			// summed.
			if(startDate != null){        	
	    		sql.append(" AND DATEDIFF(DealStatusChangeDate, ?) >= 0 ");
	    		params.add(startDate);
	        }
	        if(endDate != null){
	        	sql.append(" AND DATEDIFF(DealStatusChangeDate, ?) <= 0 ");
	        	params.add(endDate);
	        }
		}
		
		// Grouping gives one row per ResponsibleUserId, so a user with no matching deals in range
		// gets no row at all.
		sql.append(" GROUP BY ResponsibleUserId");
		QueryRunner runner = new QueryRunner();
		try{	            	            
	        return runner.query(conn,sql.toString(),new MyMapListHandler(), params.toArray());
		}catch(SQLException e){
			logger.warn("get count failed",e);
			return null;
		}finally{			
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				logger.warn("close conn failed",e1);
			}
		}
	}
}
