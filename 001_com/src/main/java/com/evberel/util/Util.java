/*
 * Shared helpers for servlet actions: request parameter decoding and number parsing, date parsing
 * and formatting, reading cookies and cookie-stored filters, array and user lookups, image upload
 * checks and a capped recently-viewed list. The number and date parsers return 0 or null instead
 * of throwing, so callers treat bad input the same way as missing input.
 */
package com.evberel.util;

import com.evberel.bean.User;
import com.evberel.config.Const;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

/**
 * 通用工具类
 */
public class Util {
	private static Logger logger = Logger.getLogger(Util.class.getName());

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 请求参数值。multipart表单的值按ISO-8859-1读出，这里还原成UTF-8。
	 */
	public static String getURLParameter(String value) {
		if (value == null) {
			return null;
		}
		boolean latin1 = false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A char above 0xFF cannot come from ISO-8859-1 decoding, so the value is already
			// correct and is returned as it is.
			if (c > 0xFF) {
				return value;
			}
			if (c >= 0x80) {
				latin1 = true;
			}
		}
		// Pure ASCII reads the same in both charsets, so it needs no conversion.
		if (!latin1) {
			return value;
		}
		try {
			byte[] bytes = value.getBytes("ISO-8859-1");
			// Re-encoding as Latin-1 recovers the raw bytes, which are then decoded strictly as
			// UTF-8. For example, "Ã©" becomes "é". Bytes that are not valid UTF-8 leave the value
			// unchanged.
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return value;
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * 没有或者不是数字时返回0
	 */
	public static int getURLIntParameter(String value) {
		return str2Int(getURLParameter(value));
	}

	public static float getURLFloatParameter(String value) {
		value = getURLParameter(value);
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		try {
			// Float.parseFloat also accepts forms such as "1e3" and "NaN".
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int str2Int(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			// Numbers are truncated by intValue, so 3.9 becomes 3. Other objects are parsed
			// through toString.
			return ((Number) value).intValue();
		}
		try {
			// Out-of-range text such as "3000000000" also yields 0, because parseInt throws.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * yyyy-MM-dd，解析失败返回null
	 */
	public static Date str2Date(Object value) {
		return parse(value, DATE_FORMAT);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss（秒可省略），解析失败返回null
	 */
	public static Date str2Date2(String value) {
		Date date = parse(value, DATE_TIME_FORMAT);
		// A value with only hours and minutes fails the first pattern and is parsed by the second.
		return date != null ? date : parse(value, "yyyy-MM-dd HH:mm");
	}

	private static Date parse(Object value, String format) {
		if (value == null || value.toString().trim().length() == 0) {
			return null;
		}
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe and
		// must not be shared across requests.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Non-lenient parsing rejects values such as month 13 instead of rolling them over. Text
		// after a match is still ignored, so str2Date also accepts a value that includes a time.
		sdf.setLenient(false);
		try {
			return sdf.parse(value.toString().trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public static String date2Str(Date date) {
		// A null date prints as an empty string instead of throwing.
		return date == null ? "" : new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
	}

	public static String date2Str2(Date date) {
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * 明天凌晨2点
	 */
	public static Date getTomorrowMorning2am() {
		Calendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DATE, 1);
		// Rebuilding the date from year, month and day drops the current time of day, which gives
		// 02:00 local time on the day after today. Calendar carries over month and year ends.
		return new GregorianCalendar(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DATE), 2, 0).getTime();
	}

	public static String getArrayValue(String[] array, int index) {
		// A null array or an out-of-range index returns null, so short rows can be read by index
		// without an exception.
		if (array == null || index < 0 || index >= array.length) {
			return null;
		}
		return array[index];
	}

	public static String getCookieValue(Cookie[] cookies, String name) {
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// The first cookie with a matching name wins. A null name never matches.
			if (cookie.getName().equals(name)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * 解析cookie中保存的过滤条件：a=1&b=2
	 */
	public static Map<String, String> parseParameters(String filter) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (filter == null || filter.trim().length() == 0) {
			return parameters;
		}
		try {
			// The whole string is URL-decoded once, and then each value is decoded again. For
			// example, "a%3D1%26b%3D2" first becomes a=1&b=2 and then yields {a=1, b=2}.
			filter = URLDecoder.decode(filter, "UTF-8");
			for (String tmp : filter.split("&")) {
				String[] arr = tmp.trim().split("=");
				// Pairs without exactly one '=' are skipped. For example, "a=" splits into one
				// part and "a=b=c" into three.
				if (arr.length == 2) {
					parameters.put(arr[0].trim(), URLDecoder.decode(arr[1].trim(), "UTF-8"));
				}
			}
		} catch (Exception e) {
			logger.warn("decode filter failed" + filter, e);
		}
		return parameters;
	}

	public static String getUserNameById(String userId, List<User> users) {
		if (users == null) {
			return null;
		}
		// Returns the name of the first user whose userId equals the given id, or null if no user
		// matches.
		for (User u : users) {
			if (u.userId.equals(userId)) {
				return u.name;
			}
		}
		return null;
	}

	public static boolean isDigital(String value) {
		// Requires at least one ASCII digit and nothing else, so an empty string, a sign or a
		// decimal point fails.
		return value != null && value.matches("[0-9]+");
	}

	/**
	 * 扩展名和文件头都必须是jpg、png或gif
	 */
	public static boolean isImageFile(String ext, byte[] content) {
		if (ext == null || content == null || content.length < 4) {
			return false;
		}
		ext = ext.toLowerCase();
		if (Const.IMGAGE_TYPE_JPG.equals(ext) || ".jpeg".equals(ext)) {
			// JPEG data must start with the bytes FF D8. The extension is compared in lower case.
			return (content[0] & 0xFF) == 0xFF && (content[1] & 0xFF) == 0xD8;
		}
		if (Const.IMGAGE_TYPE_PNG.equals(ext)) {
			// PNG data must start with 0x89 followed by "PNG", and GIF data with "GIF". Content
			// shorter than four bytes was already rejected above.
			return (content[0] & 0xFF) == 0x89 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G';
		}
		if (Const.IMGAGE_TYPE_GIF.equals(ext)) {
			return content[0] == 'G' && content[1] == 'I' && content[2] == 'F';
		}
		return false;
	}

	public static boolean isInArray(String[] array, String value) {
		if (array == null) {
			return false;
		}
		for (String s : array) {
			if (s.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 最近浏览：同一记录只保留一条，最多Const.RECENTLYVIEWED_MAX条
	 */
	public static void pushRecentlyViewed(Stack<Map<String, Object>> stack, Map<String, Object> item) {
		// Removing any earlier entry with the same id and type first moves a revisited record to
		// the top instead of duplicating it.
		deleteRecentlyViewed(stack, item);
		stack.push(item);
		while (stack.size() > Const.RECENTLYVIEWED_MAX) {
			// Index 0 is the bottom of the Stack, so the oldest entries are dropped until the size
			// is within the limit.
			stack.remove(0);
		}
	}

	public static void deleteRecentlyViewed(Stack<Map<String, Object>> stack, Map<String, Object> item) {
		Iterator<Map<String, Object>> it = stack.iterator();
		while (it.hasNext()) {
			Map<String, Object> m = it.next();
			// Comparing the String.valueOf forms lets an Integer id match a String id with the
			// same digits. Two entries that both lack an id both read "null" and therefore match.
			if (String.valueOf(m.get("id")).equals(String.valueOf(item.get("id")))
					&& String.valueOf(m.get("type")).equals(String.valueOf(item.get("type")))) {
				it.remove();
			}
		}
	}
}
