/*
 * Stores and reads company business-archive rows in T_Company_BusinessArchive, one row per
 * CompanyName. Each method takes its own pooled connection from ConnectionManager, runs one
 * parameterized statement through QueryRunner and closes the connection in a finally block, so no
 * state is shared between calls. Failures are logged and returned as false, 0 or null rather than
 * thrown. add falls back to update when the insert fails, and isExist is the only method that
 * passes the name through SearchEngine.standardizedName first.
 */
package com.evberel.db;

import com.evberel.businessarchives.SearchEngine;
import com.evberel.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.MyMapListHandler;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class CompanyBusinessArchiveManager {
    private static Logger logger =
        Logger.getLogger(CompanyBusinessArchiveManager.class.getName());

    public boolean isExist(String name) {
        // add, update and getDetail use CompanyName exactly as given, so this count only finds
        // rows whose stored name equals the standardized form.
        name = SearchEngine.standardizedName(name);
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            return false;
        }

        QueryRunner runner = new QueryRunner();
        try {
            Object result =
                runner.query(conn,
                             "SELECT COUNT(*) FROM T_Company_BusinessArchive WHERE CompanyName = ?",
                             new ScalarHandler(1), new Object[] { name });
            // ScalarHandler returns COUNT(*) as a Long here, and any other type, including null,
            // is treated as no match.
            if (!(result instanceof Long)) {
                return false;
            }

            // Example: a count of 2 gives num 2 and returns true, while zero or a non-Long result
            // returns false.
            int num = ((Long)result).intValue();
            if (num > 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            logger.warn("isInstalled failed", e);
            return false;
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
    }

    /**
     * Returns the insert's row count, 1 on success; 0 means no connection, an empty map, or an
     * insert that failed and was handed to update.
     */
    public int add(Map<String, Object> companyInfo) {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            return 0;
        }

        // This check runs after a connection is taken, so the connection is closed first.
        if (companyInfo == null || companyInfo.size() == 0) {
            DbUtils.closeQuietly(conn);
            return 0;
        }

        QueryRunner runner = new QueryRunner();
        // Values are added in the exact order of the INSERT column list, and Map.get yields null
        // for any missing key. Example: eleven values fill the eleven placeholders, and CreateDate
        // and UpdateDate come from NOW() in the database.
        List<Object> params = new ArrayList<Object>();
        params.add(companyInfo.get("CompanyName"));
        params.add(companyInfo.get("Address"));
        params.add(companyInfo.get("SN"));
        params.add(companyInfo.get("CompanyType"));
        params.add(companyInfo.get("Header"));
        params.add(Util.str2Date(companyInfo.get("FoundedDate")));
        params.add(companyInfo.get("RegisteredCapital"));
        params.add(Util.str2Int(companyInfo.get("OperatingPeriod")));
        params.add(companyInfo.get("RegistrationAuthority"));
        params.add(companyInfo.get("BusinessScope"));
        params.add(companyInfo.get("AnnualinSpectionResult"));

        try {
            return runner.update(conn,
                                 "INSERT INTO T_Company_BusinessArchive(CompanyName,Address,SN,CompanyType,Header,FoundedDate,RegisteredCapital,OperatingPeriod,RegistrationAuthority,BusinessScope,AnnualinSpectionResult,CreateDate,UpdateDate) values (?,?,?,?,?,?,?,?,?,?,?,NOW(),NOW())",
                                 params.toArray());
        } catch (SQLException e) {
            // 插入失败，尝试更新
            update(companyInfo);
            // update takes a second connection while this one is still open, and its row count is
            // dropped, so the caller sees 0 whether or not a row was updated.
            return 0;
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
    }

    /**
     * Overwrites every archive column of the row with a matching CompanyName and refreshes
     * UpdateDate. It returns the affected row count, or 0 when there is no connection, the map is
     * empty or the SQL fails.
     */
    public int update(Map<String, Object> companyInfo) {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            return 0;
        }

        if (companyInfo == null || companyInfo.size() == 0) {
            DbUtils.closeQuietly(conn);
            return 0;
        }

        QueryRunner runner = new QueryRunner();
        // Holds the same values as add, with CompanyName moved to the end so it binds to the WHERE
        // placeholder after the ten SET placeholders.
        List<Object> params = new ArrayList<Object>();
        params.add(companyInfo.get("Address"));
        params.add(companyInfo.get("SN"));
        params.add(companyInfo.get("CompanyType"));
        params.add(companyInfo.get("Header"));
        params.add(Util.str2Date(companyInfo.get("FoundedDate")));
        params.add(companyInfo.get("RegisteredCapital"));
        params.add(Util.str2Int(companyInfo.get("OperatingPeriod")));
        params.add(companyInfo.get("RegistrationAuthority"));
        params.add(companyInfo.get("BusinessScope"));
        params.add(companyInfo.get("AnnualinSpectionResult"));
        params.add(companyInfo.get("CompanyName"));

        try {
            return runner.update(conn,
                                 "UPDATE T_Company_BusinessArchive SET Address = ?, SN = ?, CompanyType = ?, Header = ?, FoundedDate = ?, RegisteredCapital = ?, OperatingPeriod = ?, RegistrationAuthority = ?, BusinessScope = ?, AnnualinSpectionResult = ?, UpdateDate = NOW() WHERE CompanyName = ?",
                                 params.toArray());
        } catch (SQLException e) {
            logger.warn("update company BusinessArchive", e);
            return 0;
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                logger.warn("close conn failed", e);
            }
        }
    }

    /**
     * Returns the first matching row as a column map, or null when the name is blank, no
     * connection is available, nothing matches or the query fails.
     */
    public Map<String, Object> getDetail(String companyName) {
        if (companyName == null || companyName.trim().length() == 0) {
            return null;
        }

        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            return null;
        }

        QueryRunner runner = new QueryRunner();
        try {
            List<Map<String, Object>> result =
                runner.query(conn,
                             "SELECT * FROM T_Company_BusinessArchive WHERE CompanyName = ?",
                             new MyMapListHandler(),
                             new Object[] { companyName });
            if (result == null || result.size() == 0) {
                return null;
            }

            // If several rows share the name, only the first entry of the handler's list is
            // returned.
            return result.get(0);
        } catch (SQLException e) {
            logger.warn("get company BusinessArchive", e);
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
