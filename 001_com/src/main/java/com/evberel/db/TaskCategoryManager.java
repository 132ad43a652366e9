/*
 * Maintains per-company task categories in T_Task_Category_Info, each with a name, a color and a
 * sort position. Each method opens its own connection from ConnectionManager and closes it in a
 * finally block. Most methods throw DBException when there is no connection and let SQLException
 * reach the caller, while updateSort returns 0 in both cases. init seeds a company with the
 * comma-separated names from Config.taskCategory, and list reads the categories back ordered by
 * OrderNum, the value that updateSort sets.
 */
package com.evberel.db;

import com.evberel.config.Config;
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

public class TaskCategoryManager
{

	private static Logger logger = Logger.getLogger(TaskCategoryManager.class.getName());

	public List<Map<String, Object>> list(int companyId) throws DBException,
			SQLException
	{
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null)
		{
			throw new DBException();
		}

		QueryRunner runner = new QueryRunner();
		try
		{
			return runner
					.query(conn,
							"SELECT TaskCategoryId,TaskCategoryName,Color FROM T_Task_Category_Info WHERE CompanyId = ? ORDER BY OrderNum ASC ",
							new MyMapListHandler(), new Object[]
							{ companyId });

		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			}
			catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}

	}

	/**
	 * The name is not checked. The insert's row count is ignored, and the generated TaskCategoryId
	 * is cast from Long and narrowed to int.
	 */
	public int add(int companyId, String name, String userId)
			throws DBException, SQLException
	{

		Connection conn = ConnectionManager.getInstance().getConnection();

		if (conn == null)
		{
			throw new DBException();
		}
		GenKeyQueryRunner runner = new GenKeyQueryRunner<>(
				new ScalarHandler(), new String[]
				{ "TaskCategoryId" });
		try
		{
			runner.update(
					conn,
					"INSERT INTO T_Task_Category_Info (TaskCategoryName, CompanyId, CreateDate, CreateUserId) VALUES (?, ?, NOW(), ?)",
					name, companyId, userId);
			return ((Long) runner.getGeneratedKeys()).intValue();
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			}
			catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}

	}

	/**
	 * Name and color are both overwritten on every call, and UpdateDate comes from the database's
	 * NOW(). Returns the row count, which is 0 when the id matches no row.
	 */
	public int update(int id, String name, String color, String userId)
			throws DBException, SQLException
	{
		Connection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null)
		{
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		try
		{
			return runner
					.update(conn,
							"UPDATE T_Task_Category_Info SET TaskCategoryName = ?, Color = ?, UpdateDate = NOW(), UpdateUserId = ? WHERE TaskCategoryId = ?",
							new Object[]
							{ name, color, userId, id });

		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			}
			catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}

	}
	
	/**
	 * The argument is matched against TaskCategoryId.
	 */
	public int delete(int customerFieldId) throws DBException, SQLException
	{
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			throw new DBException();
		}
		
		QueryRunner runner = new QueryRunner();
		try
		{
			return runner.update(conn, "DELETE FROM T_Task_Category_Info WHERE TaskCategoryId = ?", customerFieldId);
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
	
	public void init(int companyId, String userId) throws DBException, SQLException
	{
		// Returns before any connection is taken when the configured list is blank.
		Config config = Config.getInstance();
		String taskCategorys = config.taskCategory;
		if (taskCategorys == null || taskCategorys.trim().length() == 0)
		{
			return;
		}

		Connection conn = ConnectionManager.getInstance().getConnection();

		if (conn == null)
		{
			throw new DBException();
		}
		QueryRunner runner = new QueryRunner();
		String[] arrCate = taskCategorys.split(",");
		try
		{
			// "A,,B" inserts A and B, because empty pieces are skipped. Names are inserted
			// untrimmed, so " B" keeps its leading space. Each insert runs on its own, so if one
			// throws the loop stops and rows inserted earlier stay.
			for (String cate : arrCate)
			{
				if (cate == null || cate.trim().length() == 0)
				{
					continue;
				}
				runner.update(
						conn,
						"INSERT INTO T_Task_Category_Info (TaskCategoryName, CompanyId, CreateDate, CreateUserId) VALUES (?, ?, NOW(), ?)",
						new Object[]
						{ cate, companyId, userId });
			}
		}
		finally
		{
			try
			{
				DbUtils.close(conn);
			}
			catch (SQLException e)
			{
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public int updateSort(int id, int order, String userId)
	{
		// Returns 0 for a missing connection or a logged SQL failure, and otherwise the number of
		// rows updated.
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null)
		{
			return 0;
		}
		
		QueryRunner runner = new QueryRunner();
		try
		{
			return runner.update(conn, "UPDATE T_Task_Category_Info SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ? WHERE TaskCategoryId = ?",
					new Object[]{order, userId, id});
		}
		catch (SQLException e)
		{
			logger.warn("update order failed",e);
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
