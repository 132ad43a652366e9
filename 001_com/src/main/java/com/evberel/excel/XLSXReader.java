/*
 * Opens an .xlsx file as an XSSF workbook and returns the rows that the inherited readFirstSheet
 * extracts from it.
 */
package com.evberel.excel;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 读取Excel 2007(.xlsx)文件的第一个sheet
 */
public class XLSXReader extends AbstractExcelReader {
	private File file = null;

	public XLSXReader(File file) {
		this.file = file;
	}

	public List<String[]> parse() throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return readFirstSheet(new XSSFWorkbook(in));
		} finally {
			// The stream is closed in finally, so the file handle is released even when the
			// workbook cannot be parsed.
			in.close();
		}
	}
}
