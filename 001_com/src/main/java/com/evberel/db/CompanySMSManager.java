/*
 * Reads, inserts and updates the per-company SMS account row in T_Company_SMS_Info, keyed by
 * CompanyId. Every method here throws DBException when no connection is available and lets SQL
 * errors propagate; only a failure to close the connection is logged and swallowed. Nothing here
 * chooses between add and update, so the caller decides, for example by reading
 * getCompanySMSSetting first.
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

public class CompanySMSManager {
    private static Logger logger = Logger.getLogger(CompanySMSManager.class.getName());
    
    /**
     * Selects every column of the company's row and hands the result to MyMapHandler. A
     * SQLException from the query reaches the caller after the connection has been closed.
     */
    public Map<String, Object> getCompanySMSSetting(int companyId) throws DBException, SQLException {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            throw new DBException();
        }
        
        QueryRunner runner = new QueryRunner();
        try {
            return runner.query(conn, 
                    "SELECT * FROM T_Company_SMS_Info WHERE CompanyId = ?", 
                    new MyMapHandler(), 
                    new Object[] {companyId});
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
    }
    
    public int add(int companyId,
                    String serialNumber,
                    String serialPassword,
                    String spNumber,
                    String signature) throws SQLException, DBException {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            throw new DBException();
        }
        
        QueryRunner runner = new QueryRunner();
        try {
            // Values bind in the listed column order, and CreateDate and UpdateDate come from
            // NOW(). Returns the inserted row count; a rejected insert surfaces to the caller as
            // SQLException.
            return runner.update(conn, 
                                 "INSERT INTO T_Company_SMS_Info (CompanyId,SerialNumber,SerialPassword,SpNumber,Signature,CreateDate,UpdateDate) VALUES (?,?,?,?,?,NOW(),NOW())",
                                 new Object[] {companyId, 
                                         serialNumber, 
                                         serialPassword,
                                         spNumber,
                                         signature
                                 });
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
    }
    
    public int update(int companyId,
                    String serialNumber,
                    String serialPassword,
                    String spNumber,
                    String signature) throws SQLException, DBException {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            throw new DBException();
        }
        
        QueryRunner runner = new QueryRunner();
        try {
            // companyId is bound last to match the WHERE clause after the four SET values. The
            // result is 0 when the company has no SMS row, and in that case no row is created.
            return runner.update(conn, 
                                 "UPDATE T_Company_SMS_Info SET SerialNumber = ?, SerialPassword = ?, SpNumber = ?, Signature = ?, UpdateDate = NOW() WHERE CompanyId = ?",
                                 new Object[] {serialNumber, 
                                         serialPassword,
                                         spNumber,
                                         signature, 
                                         companyId});
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
    }
}
