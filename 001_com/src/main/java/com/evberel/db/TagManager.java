/*
 * Stores company tags in T_Tag_Info and their links to customers in T_Customer_Tag_Info, using
 * Commons DbUtils runners. Every method takes its own connection from ConnectionManager and closes
 * it in a finally block, so calls share no state beyond the static logger. Most failures come back
 * as 0, -1 or null rather than as exceptions, though several methods throw DBException when no
 * connection is available. A tag is created with add(String, ...), linked to customers with
 * add(int, ...) or either addAll, renamed with update and removed by the delete overloads.
 */
package com.evberel.db;

import com.evberel.exception.DBException;
import com.evberel.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.GenKeyQueryRunner;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class TagManager
{
	
	/**
	 * Shared by all instances and used only to warn about failed statements and failed closes.
	 */
	private static Logger logger = Logger.getLogger(TagManager.class.getName());
	
	/**
	 * 为某个客户添加一个已创建的标签
	 * @param tagId
	 * @param customerId
	 * @param companyId
	 * @param userId
	 * @return
	 */
	public int add(int tagId, int customerId, int companyId, String userId)
	{
		// A non-positive tag id is rejected before any connection is taken; customerId is not
		// checked. The result is the insert's row count, and 0 for a bad id, no connection or a
		// logged SQLException, since this overload does not throw on a missing connection.
		if(tagId <= 0)
		{
			return 0;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			return 0;
		}
		
		QueryRunner runner = new QueryRunner();
		try
		{
			return runner.update(conn, "INSERT INTO T_Customer_Tag_Info (CustomerId,TagId,CompanyId,CreateDate,CreateUserId) VALUES (?,?,?,NOW(),?)", 
					new Object[]{customerId,tagId,companyId,userId});
		}
		catch (SQLException e)
		{
			logger.warn("add tag failed", e);
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
		return 0;
	}
	
	/**
	 * 创建一个新的标签,返回新标签的ID
	 * @param tagName
	 * @param companyId
	 * @param userId
	 * @return
	 * @throws DBException
	 */
	public int add(String tagName, int companyId, String userId) throws DBException
	{
		// A blank name returns 0 without touching the database, the same value returned for a name
		// clash or a failed insert.
		if (tagName == null || tagName.trim().length() == 0)
		{
			return 0;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null)
		{
			throw new DBException();
		}
		
		// The runner is given TagId as the generated-key column, so after the insert
		// getGeneratedKeys yields the new tag's id.
		GenKeyQueryRunner runner = new GenKeyQueryRunner<>(new ScalarHandler(), new String[]
		{ "TagId" });
		try
		{
			// Tag names are unique per company: any non-null lookup result is treated as a clash,
			// and 0 is returned with nothing inserted.
			Object[] result = runner.query(conn, "SELECT TagId FROM T_Tag_Info WHERE CompanyId = ? AND TagName = ?",
					new ArrayHandler(), new Object[]
					{ companyId, tagName });
			if (result != null)
			{
				return 0;
			}
			else
			{
				int num = runner.update(
						conn,
						"INSERT INTO T_Tag_Info (TagName,CompanyId,CreateDate,CreateUserId) VALUES (?,?,NOW(),?)",
						tagName, companyId, userId);
				if (num == 0)
				{
					return 0;
				}
				// The generated key arrives as a Long and is narrowed to int, e.g. 1042L becomes
				// 1042.
				return ((Long)runner.getGeneratedKeys()).intValue();
			}
		}
		catch (SQLException e)
		{
			logger.warn("add tag failed", e);
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
		// Reached only after a SQLException has been logged.
		return 0;
	}
	
	public List<String> addAll(int tagId, String customerIds, int companyId, String userId) throws DBException
	{
		// A bad tag id or a blank list returns null before any connection is taken; past these
		// checks the result is a list, which may be empty.
		if(tagId <= 0)
		{
			return null;
		}
		
		if(customerIds == null || customerIds.trim().length() == 0)
		{
			return null;
		}
		String[] ids = customerIds.split(",");
		if(ids == null || ids.length == 0)
		{
			return null;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			throw new DBException();
		}
		
		List<String> results = new ArrayList<String>();
		QueryRunner runner = new QueryRunner();
		try
		{
			// Every row is inserted on the same connection. An id that is not positive and a failed
			// row are skipped, so the result holds only the raw id strings whose insert reported a row.
			for(String id : ids)
			{
				int customerId = Util.str2Int(id);
				if(customerId <= 0)
				{
					continue;
				}
				try
				{
					int num = runner.update(conn, "INSERT INTO T_Customer_Tag_Info (CustomerId,TagId,CompanyId,CreateDate,CreateUserId) VALUES (?,?,?,NOW(),?)", 
							new Object[]{customerId,tagId,companyId,userId});
					if(num == 0)
					{
						continue;
					}
					results.add(id);
				}
				catch (SQLException e)
				{
					// A failed row is printed to standard error rather than the logger, and the
					// loop goes on, so rows inserted earlier stay in place.
					e.printStackTrace();
				}
			}
			
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
		return results;
	}
	
	/**
	 * Works like the string overload, but takes each id from a map and returns only a count of
	 * inserted rows. -1 marks a bad tag id or an empty list, so 0 means that no row was inserted.
	 */
	public int addAll(int tagId, List<Map<String,Object>> customerIds, int companyId, String userId) throws DBException
	{
		int result = 0;
		if(tagId <= 0)
		{
			return -1;
		}
		
		if(customerIds == null || customerIds.size() == 0)
		{
			return -1;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try
		{
			for(Map<String,Object> id : customerIds)
			{
				// Reads the exact key "CustomerId" from each map.
				int customerId = Util.str2Int(id.get("CustomerId"));
				if(customerId <= 0)
				{
					continue;
				}
				try
				{
					int num = runner.update(conn, "INSERT INTO T_Customer_Tag_Info (CustomerId,TagId,CompanyId,CreateDate,CreateUserId) VALUES (?,?,?,NOW(),?)", 
							new Object[]{customerId,tagId,companyId,userId});
					if(num == 0)
					{
						continue;
					}
					result++;
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
			
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
		return result;
	}
	
	public int delete(int customerId, int tagId) throws DBException
	{
		// Removes one customer's link to one tag and returns the row count, or 0 for a
		// non-positive id or a logged SQL failure.
		if(customerId <= 0 || tagId <= 0)
		{
			return 0;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			throw new DBException();
		}

		QueryRunner runner = new QueryRunner();
		try
		{
			return runner.update(conn, "DELETE FROM T_Customer_Tag_Info WHERE CustomerId = ? AND TagId = ? ", new Object[]{customerId, tagId});
		} catch (SQLException e)
		{
			logger.warn("delete customer tag failed", e);
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
		return 0;
	}
	
	public int delete(int tagId) throws DBException
	{
		if(tagId <= 0)
		{
			return 0;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			throw new DBException();
		}
		
		QueryRunner runner = new QueryRunner();
		try
		{
			// The count of deleted tag rows is what gets returned; the links are deleted
			// afterwards and their count is ignored. If the second delete throws, the method logs
			// and returns 0 even though the first delete has already run.
			int result = runner.update(conn, "DELETE FROM T_Tag_Info WHERE TagId = ?", tagId);
			runner.update(conn, "DELETE FROM T_Customer_Tag_Info WHERE TagId = ?", tagId);
			return result;
		}
		catch (SQLException e)
		{
			logger.warn("delete tag failed", e);
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
		return 0;
	}
	
	public List<Map<String,Object>> list(int companyId) throws DBException
	{
		// Unlike most methods here, a missing connection yields null while a SQL failure becomes
		// DBException. Rows are ordered by name, with newer tags first among equal names.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			return null;
		}
		QueryRunner runner = new QueryRunner();
		try
		{
			return runner.query(conn, "SELECT TagId, TagName FROM T_Tag_Info WHERE CompanyId = ? ORDER BY TagName ASC, CreateDate DESC",
					new MyMapListHandler(), new Object[]{companyId});
		}
		catch (SQLException e)
		{
			throw new DBException();
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public List<Map<String,Object>> getCustomersTags(String customerIds) throws DBException, SQLException
	{
		// A blank input returns null; a SQLException from the query is not caught and reaches the
		// caller.
		if(customerIds == null || customerIds.trim().length() == 0)
		{
			return null;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try
		{
			StringBuffer sql = new StringBuffer("SELECT A.CustomerId, B.TagId, B.TagName FROM T_Customer_Tag_Info AS A INNER JOIN T_Tag_Info AS B ON A.TagId = B.TagId WHERE A.CustomerId IN ( ");
			// 每个客户ID作为绑定参数传入
			List<Object> params = new ArrayList<Object>();
			for(String id : customerIds.split(","))
			{
				// One placeholder is appended per id: "3, 8" yields "IN ( ?,?)" bound to "3" and
				// "8". The ids are bound as trimmed strings and are not parsed as numbers.
				sql.append(params.isEmpty() ? "?" : ",?");
				params.add(id.trim());
			}
			sql.append(") ORDER BY A.CustomerId");
			return runner.query(conn, sql.toString(), new MyMapListHandler(), params.toArray());
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public int update(int tagId, String tagName, int companyId)
	{
		// Returns 0 for a negative id, an empty name, a name clash or a SQL failure, -1 when no
		// connection is available, and otherwise the number of rows updated.
		if(tagId < 0)
		{
			return 0;
		}
		if(tagName == null || tagName.length() == 0)
		{
			return 0;
		}
		
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			return -1;
		}
		
		QueryRunner runner = new QueryRunner();
		try
		{
			try
			{
				// The tag itself is excluded from the clash check, so renaming a tag to its
				// current name passes.
				Object[] result = runner.query(conn, "SELECT TagId FROM T_Tag_Info WHERE CompanyId = ? AND TagName = ? AND TagId <> ?", new ArrayHandler(), new Object[]{companyId, tagName, tagId});
				if(result != null)
				{
					return 0;
				}
			}
			catch(SQLException e)
			{
				logger.warn("check group name failed",e);
				// A failed check stops the rename instead of going on to the update.
				return 0;
			}
			
			return runner.update(conn, "UPDATE T_Tag_Info SET TagName = ? WHERE TagId = ?", new Object[]{tagName, tagId});
		}
		catch (SQLException e)
		{
			logger.warn("update tag failed", e);
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			} catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
		return 0;
	}

}
