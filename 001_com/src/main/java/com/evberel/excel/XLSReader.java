/*
 * Opens an .xls file as an HSSF workbook and returns the rows that the inherited readFirstSheet
 * extracts from it.
 */
package com.evberel.excel;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 读取Excel 97-2003(.xls)文件的第一个sheet
 */
public class XLSReader extends AbstractExcelReader {
	private File file = null;

	public XLSReader(File file) {
		this.file = file;
	}

	public List<String[]> parse() throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return readFirstSheet(new HSSFWorkbook(in));
		} finally {
			// The stream is closed in finally, so the file handle is released even when the
			// workbook cannot be parsed.
			in.close();
		}
	}
}
