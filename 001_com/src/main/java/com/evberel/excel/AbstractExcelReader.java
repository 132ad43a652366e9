/*
 * Subclasses implement parse(); readFirstSheet turns the first sheet of a workbook into one array
 * of trimmed display strings per row.
 */
package com.evberel.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class AbstractExcelReader {

	abstract public List<String[]> parse() throws Exception;

	/**
	 * 第一个sheet的每一行，单元格按显示的文字读出
	 */
	protected List<String[]> readFirstSheet(Workbook workbook) {
		DataFormatter formatter = new DataFormatter();
		Sheet sheet = workbook.getSheetAt(0);
		List<String[]> rows = new ArrayList<String[]>();
		for (Row row : sheet) {
			// getLastCellNum is -1 for a row without cells, and max keeps the array length at
			// zero.
			String[] cells = new String[Math.max(row.getLastCellNum(), 0)];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = formatter.formatCellValue(row.getCell(i)).trim();
			}
			rows.add(cells);
		}
		return rows;
	}
}
