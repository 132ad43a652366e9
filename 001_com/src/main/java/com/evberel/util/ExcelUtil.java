/*
 * Reads a spreadsheet into rows of strings by picking a reader from the file's extension, and
 * exports a list of maps as an .xls workbook written to a stream. Export first strips forbidden
 * characters from the sheet title. It then builds a bold header row with a leading numbering
 * column. Each map becomes one row, with cells looked up by column key, passed through an optional
 * per-column value mapping and truncated when too long. Finally it writes the workbook and closes
 * the stream.
 */
package com.evberel.util;

import com.evberel.excel.AbstractExcelReader;
import com.evberel.excel.XLSReader;
import com.evberel.excel.XLSXReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelUtil {

	private static final String EXCEL_XLSX = "xlsx";

	/**
	 * 获取文件的扩展名
	 * 
	 * @param file
	 * @return
	 */
	private static String getFileExtension(File file) {
		// A missing or empty file gives no extension, so readExcel falls back to the XLS reader.
		if (file == null || file.length() == 0) {
			return null;
		}
		String fileName = file.getName();
		int idx = fileName.lastIndexOf('.');
		if (idx > -1 && idx < fileName.length()) {
			// For "report.xlsx", idx is 6 and the result is "xlsx"; a name without a dot returns
			// null.
			return fileName.substring(idx + 1);
		}
		return null;
	}

	public static List<String[]> readExcel(File file) throws Exception {
		AbstractExcelReader reader = null;

		// The comparison ignores case, so "A.XLSX" gets the XLSX reader; any other extension,
		// including null, gets the XLS reader.
		if (EXCEL_XLSX.equalsIgnoreCase(ExcelUtil.getFileExtension(file))) {
			reader = new XLSXReader(file);
		} else {
			reader = new XLSReader(file);
		}
		
		return reader.parse();
	}

	/**
	 * 通用的excel报表导出类方法
	 * 
	 * @param title
	 *            ，Sheet名称
	 * @param head
	 *            ，表头
	 * @param headKey
	 *            ，表头对应的字段名
	 * @param list
	 *            数据
	 * @param mapping
	 *            ，值的映射，比如人员id和名称，或者其他的枚举值
	 * @param out
	 *            导出产生的文件
	 */
	public static void export(String title, String[] head, String[] headKey, List<Map<String, Object>> list,
			Map<String, Map<String, String>> mapping, OutputStream out) {

		// A null list or stream returns at once without writing or closing anything.
		if (list == null) {
			return;
		}

		if (out == null) {
			return;
		}

		Workbook wb = new HSSFWorkbook();
		
		CreationHelper creationHelper = wb.getCreationHelper();

		Sheet sheet = wb.createSheet(replaceSheetTitle(title));

		Row headRow = sheet.createRow(0);

		Font font = wb.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);

		// Column 0 is the numbering column, so head[i] and the values of headKey[i] both land in
		// column i+1 and must share an index.
		Cell cell = headRow.createCell(0);
		RichTextString text = null;

		// 第一列为编号列
		text = creationHelper.createRichTextString("编号");
		text.applyFont(font);
		cell.setCellValue(text);

		// 为head创建标题
		for (int i = 0; i < head.length; i++) {
			cell = headRow.createCell(i + 1);
			
			text = creationHelper.createRichTextString(head[i]);
			text.applyFont(font);
			cell.setCellValue(text);
		}

		int rowNum = 1;
		for (Map<String, Object> objs : list) {
			Row row = sheet.createRow(rowNum);

			// 第一列，编号列
			cell = row.createCell(0);
			// The row index doubles as the serial number, so data rows are numbered from 1.
			cell.setCellValue(rowNum);

			for (int j = 0; j < headKey.length; j++) {
				cell = row.createCell(j + 1);
				Object obj = objs.get(headKey[j]);
				// A null value leaves the cell blank.
				if (obj != null) {
					String value = obj.toString();
					// 如果mapping中的指定mapping存在，则自动替换原来的value为映射值
					cell.setCellValue(getMappingValue(headKey[j], value, mapping));
				}
			}

			rowNum++;
		}

		// The stream is closed in finally even if writing fails; IOExceptions are only printed, so
		// callers are not told of a failure.
		try {
			wb.write(out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getMappingValue(String title, String value, Map<String, Map<String, String>> mapping) {
		if (value == null) {
			return value;
		}

		if (mapping == null) {
			return value;
		}

		// The mapping is keyed by the column key from headKey, not by the header text.
		Map<String, String> mappingValues = mapping.get(title);
		if (mappingValues == null) {
			return value;
		}

		// When a mapping exists for the column but has no entry for the value, the value itself
		// is kept.
		String mapValue = mappingValues.containsKey(value) ? mappingValues.get(value) : value;

		// 如果字段值的长度大于Excel的单元格能承载的长度，则将字段截取
		if (mapValue != null && mapValue.length() >= Short.MAX_VALUE) {
			// Short.MAX_VALUE is 32767, so any value of 32767 characters or more is cut to its
			// first 32765.
			return mapValue.substring(0, Short.MAX_VALUE - 2);
		}

		return mapValue;
	}

	/**
	 * 由于Excel的sheet名字有特定的要求，因此必须对非法字符进行删除
	 * 不可包含这些字符：* : [ ] \ / ?
	 * @param title
	 * @return
	 */
	private static String replaceSheetTitle(String title) {
		
		if(title==null||title.length()==0){
			// A null or empty title is passed unchanged to createSheet.
			return title;
		}
		
		StringBuffer v = new StringBuffer();
		for(int i=0;i<title.length();i++){
			char t = title.charAt(i);
			// For example, "Q1/Q2 [draft]" becomes "Q1Q2 draft".
			if(!isIllegalChar(t)){
				v.append(t);
			}
		}
		return v.toString();
	}

	
	private static boolean isIllegalChar(char t){
		char[] chars = new char[]{'*',':','[',']','\\','/','?'};
		for(int i=0;i<chars.length;i++){
			if(chars[i]==t){
				return true;
			}
		}
		
		return false;
	}
}
