/*
 * Keeps a company's custom customer fields in T_Customer_Field, using one short-lived connection
 * per method that is closed in finally. init seeds company and people fields from two
 * comma-separated config values, listAll and list read the fields in OrderNum order, and add
 * returns the generated key. delete also removes the T_Customer_Ext_Info rows whose Type equals
 * the deleted field id. getFieldName resolves an id against rows shaped like those from listAll or
 * list, without touching the database.
 */
package com.evberel.db;

import com.evberel.config.Config;
import com.evberel.config.Const;
import com.evberel.exception.DBException;
import com.evberel.util.Util;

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

public class CustomerFieldManager {
	private static Logger logger = Logger.getLogger(CustomerFieldManager.class.getName());
	
	public List<Map<String, Object>> listAll(int companyId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT CustomerFieldId, CustomerFieldName, FieldType, ValueType, InitValue FROM T_Customer_Field " +
					"WHERE CompanyId = ?  ORDER BY OrderNum ASC", 
					new MyMapListHandler(), companyId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Returns fields whose FieldType is either the requested type or
	 * Const.CUSTOMER_FIELD_TYPE_ALL, so fields of the latter type appear in every typed list.
	 */
	public List<Map<String, Object>> list(int companyId, int type) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(conn, "SELECT CustomerFieldId, CustomerFieldName, FieldType, ValueType, InitValue FROM T_Customer_Field " +
					"WHERE CompanyId = ?  AND (FieldType = ? OR FieldType = ?) ORDER BY OrderNum ASC", 
					new MyMapListHandler(), companyId, type, Const.CUSTOMER_FIELD_TYPE_ALL);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Does a linear scan and returns the name of the first row whose CustomerFieldId, passed
	 * through Util.str2Int, equals id. A null or empty list, or no match, gives an empty string
	 * rather than null.
	 */
	public static String getFieldName(int id, List<Map<String, Object>> data) {
		if(data == null || data.size() == 0) return "";
		for(Map<String, Object> item : data) {
			if(Util.str2Int(item.get("CustomerFieldId")) == id) return (String)item.get("CustomerFieldName");
		}
		return "";
	}
	
	/**
	 * InitValue may be null, as init passes it; the returned id is the generated CustomerFieldId
	 * narrowed from Long to int.
	 */
	public int add(int companyId, String name, int fieldType, int valueType, String initValue,String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		GenKeyQueryRunner runner = new GenKeyQueryRunner(new ScalarHandler(), new String[]{"CustomerFieldId"});
		try {
			runner.update(conn, "INSERT INTO T_Customer_Field (CustomerFieldName, FieldType, ValueType, InitValue, CompanyId, CreateDate, CreateUserId) " +
					"values (?, ?, ?, ?, ?, NOW(), ?)", 
					name, fieldType, valueType, initValue, companyId, userId);
			return ((Long)runner.getGeneratedKeys()).intValue();
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	/**
	 * Overwrites name, both types and the initial value in one statement, so every argument must
	 * carry the wanted value; returns the number of rows changed.
	 */
	public int update(int customerFieldId, String name, int fieldType, int valueType, String initValue,   String userId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Customer_Field SET CustomerFieldName = ? , FieldType = ?, ValueType = ?, InitValue = ?," +
					" UpdateDate = NOW(), UpdateUserId = ? WHERE CustomerFieldId = ?", 
						name, fieldType, valueType,  initValue, userId, customerFieldId);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
	}
	
	public int delete(int customerFieldId) throws DBException, SQLException {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		try {
			// The field row is deleted first and its count is returned; the count from the second
			// delete is ignored, and an SQLException from either statement propagates.
			int result = runner.update(conn, "DELETE FROM T_Customer_Field WHERE CustomerFieldId = ?", customerFieldId);
			runner.update(conn, "DELETE FROM T_Customer_Ext_Info WHERE Type = ?", customerFieldId);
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
	 * Company fields are inserted before people fields, all with text value type and a null
	 * InitValue. Names are stored untrimmed: " Phone" from "Name, Phone" keeps its leading space,
	 * because trim only decides which blank pieces to skip.
	 */
	public void init(int companyId, String userId) throws DBException, SQLException {
		Config config = Config.getInstance();
		String companyCustomerFields = config.companyCustomerField;
		// When the company list is blank nothing is inserted, even if people fields are
		// configured.
		if(companyCustomerFields == null || companyCustomerFields.trim().length() == 0) return;
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) throw new DBException();
		QueryRunner runner = new QueryRunner();
		String[] arrFields = companyCustomerFields.split(",");
		try {
			for(String field : arrFields) {
				if(field == null || field.trim().length() == 0) continue;
				runner.update(conn, "INSERT INTO T_Customer_Field (CustomerFieldName, FieldType, ValueType, InitValue, CompanyId, CreateDate, CreateUserId) " +
						"values (?, ?, ?, ?, ?, NOW(), ?)", 
						field, Const.CUSTOMER_FIELD_TYPE_COMPANY, Const.FIELD_TYPE_TEXT, null, companyId,  userId);
			}
			
			String peopleCustomerFields = config.peopleCustomerField;
			// Returning here still runs the finally block, so the connection is closed after only
			// the company fields have been inserted.
			if(peopleCustomerFields == null || peopleCustomerFields.trim().length() == 0) return;
			arrFields = peopleCustomerFields.split(",");
			for(String field : arrFields) {
				if(field == null || field.trim().length() == 0) continue;
				runner.update(conn, "INSERT INTO T_Customer_Field (CustomerFieldName, FieldType, ValueType, InitValue, CompanyId, CreateDate, CreateUserId) " +
						"values (?, ?, ?, ?, ?, NOW(), ?)", 
						field, Const.CUSTOMER_FIELD_TYPE_PEOPLE, Const.FIELD_TYPE_TEXT, null, companyId,  userId);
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
	 * Logs the problem and returns 0 on a missing connection or an SQL failure instead of
	 * throwing, like updateSort in CustomerCategoryManager.
	 */
	public int updateSort(int id, int order, String userId) {
		Connection conn = ConnectionManager.getInstance().getConnection();
		if(conn == null) return 0;
		QueryRunner runner = new QueryRunner();
		try {
			return runner.update(conn, "UPDATE T_Customer_Field SET OrderNum = ? , UpdateDate = NOW(), UpdateUserId = ?" + 
					" WHERE " +
					"CustomerFieldId = ?", order, userId, id);
		} catch (SQLException e) {
			logger.warn("update order failed", e);
			return 0;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				logger.warn("close conn failed", e);
			}
		}
		
	}

}
