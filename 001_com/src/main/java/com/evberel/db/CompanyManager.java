/*
 * Creates company records in T_Company_Info and looks up their generated ids by name. Each call
 * uses its own pooled connection, which is closed in a finally block. add reports failure by
 * throwing, while getCompanyId turns every failure into null.
 */
package com.evberel.db;

import com.evberel.exception.DBException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.GenKeyQueryRunner;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class CompanyManager {
    private static Logger logger = Logger.getLogger(CompanyManager.class.getName());
	
	/**
	 * Inserts a company and returns the CompanyId that the database generated for it. A missing
	 * connection throws DBException, and SQL errors reach the caller after the connection is
	 * closed.
	 */
	public int add(String companyName) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            throw new DBException();
        }
        
        // The runner is set to read back the CompanyId column as the generated key, which
        // getGeneratedKeys returns once update has run.
        GenKeyQueryRunner<Long> runner = new GenKeyQueryRunner<Long>(new ScalarHandler(), new String[] {"CompanyId"});
        try {
        	runner.update(conn, 
        			"INSERT INTO T_Company_Info (CompanyName, CreateDate, UpdateDate) VALUES (?, NOW(), NOW())", 
        			companyName);
        	Long keyObj = runner.getGeneratedKeys();
        	return keyObj.intValue();
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
	}
	
	/**
	 * A null result can mean no connection, no matching company or a failed query, because the
	 * SQLException is swallowed without logging.
	 */
	public Integer getCompanyId(String companyName) {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            return null;
        }

        QueryRunner runner = new QueryRunner();
        try {
            Map<String, Object> result =
                runner.query(conn,
                        "SELECT CompanyId FROM T_Company_Info WHERE CompanyName = ?",
                        new MapHandler(),
                        new Object[] { companyName });

           if(result == null || result.size() == 0) {
        	   return null;
           } else {
        	   return ((Integer)result.get("CompanyId"));
           }
        } catch(SQLException e) {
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
