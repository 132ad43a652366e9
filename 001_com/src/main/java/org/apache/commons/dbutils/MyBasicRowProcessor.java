package org.apache.commons.dbutils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rows as maps keyed by column label (an alias such as "B.Name AS ParentCustomerName" keeps its
 * own key), numbers as the driver gives them, and date and time values as strings.
 */
public class MyBasicRowProcessor extends BasicRowProcessor {

	@Override
	public Map<String, Object> toMap(ResultSet rs) throws SQLException {
		// case-insensitive like BasicRowProcessor's map, without reading the row twice
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String label = meta.getColumnLabel(i);
			if (label == null || label.length() == 0) {
				label = meta.getColumnName(i);
			}
			int type = meta.getColumnType(i);
			if (type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP) {
				map.put(label, rs.getString(i));
			} else {
				map.put(label, rs.getObject(i));
			}
		}
		return map;
	}
}
