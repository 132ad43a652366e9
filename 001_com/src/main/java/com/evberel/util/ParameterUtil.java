/*
 * Splits the part of a URL that follows a key into slash-separated segments.
 */
package com.evberel.util;

import java.util.Date;

public class ParameterUtil {

	/**
	 * 将URL中的参数值解析成字符串数组输出
	 * 
	 * @param url
	 * @param key
	 * @return
	 */
	public static String[] getParameters(String url, String key) {

		if (url == null || url.length() == 0) {
			return null;
		}

		if (key == null || key.length() == 0) {
			return null;
		}

		url = url.trim();
		key = key.trim();

		int idx = url.indexOf(key);
		if (idx < 0) {
			return null;
		}

		if (idx + key.length() == url.length()) {
			return null;
		}

		// Only the first occurrence of key is used, and the one character after it is skipped. For
		// url "/a/list/1/2" and key "list" this gives "1/2", then ["1","2"].
		String params = url.substring(idx + key.length() + 1);

		if (params.length() == 0) {
			return null;
		}

		return params.split("/");
	}

	/**
	 * Prints the current date and the third "~" segment; getParameters does not use it.
	 */
	public static void main(String[] args) {
		Date d = new Date();
		System.out.println(d);

		String a = "1~2~3";
		String[] a1 = a.split("~");
		System.out.println(a1[2]);
	}

}
