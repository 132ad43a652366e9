package org.apache.commons.dbutils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Like BasicRowProcessor (keys are column labels, numbers as the driver gives them), but date
 * and time values come as strings.
 */
public class MyBasicRowProcessor extends BasicRowProcessor {

	@Override
	public Map<String, Object> toMap(ResultSet rs) throws SQLException {
		Map<String, Object> map = super.toMap(rs);
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			int type = meta.getColumnType(i);
			if (type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP) {
				String label = meta.getColumnLabel(i);
				if (label == null || label.length() == 0) {
					label = meta.getColumnName(i);
				}
				map.put(label, rs.getString(i));
			}
		}
		return map;
	}
}
