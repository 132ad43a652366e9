/*
 * Reads a CSV file into a list of rows, each a String array of its cells. It first decodes the
 * bytes strictly as UTF-8 and falls back to GBK. A single pass over the characters then splits
 * cells on commas and rows on line breaks, and handles double-quoted cells.
 */
package com.evberel.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取CSV格式的导入文件（UTF-8，不是UTF-8时按GBK读），每行一个String[]
 */
public class CSVUtil {

	public static List<String[]> readExcel(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String text;
		try {
			// A strict decoder throws on malformed bytes, where new String would substitute them,
			// and that exception is what triggers the GBK fallback.
			text = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			text = new String(bytes, "GBK");
		}
		// A leading byte-order mark is dropped so that it does not end up in the first cell.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		List<String[]> rows = new ArrayList<String[]>();
		List<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Inside quotes, a doubled quote is one literal quote, and commas and line breaks
				// stay in the cell. For example, "a""b" yields a"b.
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					cell.append(c);
				}
			} else if (c == '"') {
				// A quote anywhere in an unquoted cell starts quoting, and the quote itself is not
				// added to the cell.
				quoted = true;
			} else if (c == ',') {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// CRLF counts as one break. A blank line still yields a row with one empty cell.
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				row.add(cell.toString());
				cell.setLength(0);
				rows.add(row.toArray(new String[row.size()]));
				row.clear();
			} else {
				cell.append(c);
			}
		}
		// This flushes a last row that has no trailing line break. Text that ends in a break adds
		// no extra row.
		if (cell.length() > 0 || !row.isEmpty()) {
			row.add(cell.toString());
			rows.add(row.toArray(new String[row.size()]));
		}
		return rows;
	}
}
