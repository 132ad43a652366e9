/*
 * Collects result rows as a list of maps, building each row's map with MyBasicRowProcessor instead
 * of the default processor.
 */
package org.apache.commons.dbutils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;

public class MyMapListHandler2 extends MapListHandler{
	private final RowProcessor convert;
	
	public MyMapListHandler2(){
		convert = new MyBasicRowProcessor();
	}
	protected Map<String, Object> handleRow(ResultSet rs) throws SQLException {
		return convert.toMap(rs);
    }
}
