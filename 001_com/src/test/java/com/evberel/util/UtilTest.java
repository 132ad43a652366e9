/*
 * Unit tests of Util, MD5 and RSACoder that run without starting the web app.
 */
package com.evberel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberel.license.Coder;
import com.evberel.license.RSACoder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** The rules of the shared helpers that every route rests on. */
public class UtilTest {

	@Test
	public void numbersFallBackToZeroAndNeverThrow() {
		// str2Int accepts a Long as well as a String and trims spaces; for text that is not a
		// whole number, or for null, it answers 0 rather than throwing.
		assertEquals(7, Util.str2Int(7L));
		assertEquals(12, Util.str2Int(" 12 "));
		assertEquals(0, Util.str2Int("2001-01-01 - 2030-12-31"));
		assertEquals(0, Util.str2Int(null));
		assertEquals(0, Util.getURLIntParameter("abc"));
		assertEquals(2.5f, Util.getURLFloatParameter("2.5"), 0);
		assertEquals(0f, Util.getURLFloatParameter("x"), 0);
	}

	@Test
	public void datesParseOnlyTheirFormat() {
		Calendar c = Calendar.getInstance();
		// Only the yyyy-MM-dd layout is accepted; other layouts and the empty string give null.
		c.setTime(Util.str2Date("2026-03-04"));
		assertEquals(2026, c.get(Calendar.YEAR));
		assertEquals(4, c.get(Calendar.DAY_OF_MONTH));
		assertNull(Util.str2Date("04/03/2026"));
		assertNull(Util.str2Date(""));
		// str2Date2 takes a time with or without seconds and fills missing seconds with zero, but
		// it rejects a bare date.
		assertEquals("2026-03-04 10:30:00", Util.date2Str(Util.str2Date2("2026-03-04 10:30")));
		assertEquals("2026-03-04 10:30:15", Util.date2Str(Util.str2Date2("2026-03-04 10:30:15")));
		assertNull(Util.str2Date2("2026-03-04"));
		assertEquals("2026-03-04", Util.date2Str2(Util.str2Date("2026-03-04")));
		c.setTime(Util.getTomorrowMorning2am());
		assertEquals(2, c.get(Calendar.HOUR_OF_DAY));
		assertTrue(c.getTimeInMillis() > System.currentTimeMillis());
	}

	@Test
	public void parametersReadMultipartUtf8AndCookieFilters() throws Exception {
		// A UTF-8 string misread as ISO-8859-1 is repaired, while text that is already correct,
		// whether Chinese or accented Latin, comes back unchanged.
		assertEquals("中文", Util.getURLParameter(new String("中文".getBytes("UTF-8"), "ISO-8859-1")));
		assertEquals("中文", Util.getURLParameter("中文"));
		assertEquals("café", Util.getURLParameter("café"));
		assertNull(Util.getURLParameter(null));
		// The whole query is URL-encoded once, as the filter cookies are. parseParameters undoes
		// that layer and the inner %-escapes as well, so a becomes 中; keys with empty values are
		// left out.
		Map<String, String> filters = Util.parseParameters(java.net.URLEncoder.encode("DealStatus=2&StartDate=&a=%E4%B8%AD", "UTF-8"));
		assertEquals("2", filters.get("DealStatus"));
		assertEquals("中", filters.get("a"));
		assertFalse(filters.containsKey("StartDate"));
		assertTrue(Util.parseParameters(null).isEmpty());
		assertNull(Util.getCookieValue(null, "sessionKey"));
		assertEquals("k", Util.getCookieValue(new Cookie[] {new Cookie("x", "y"), new Cookie("sessionKey", "k")}, "sessionKey"));
	}

	@Test
	public void recentlyViewedKeepsOneEntryARecordAndAtMostTen() {
		Stack<Map<String, Object>> stack = new Stack<Map<String, Object>>();
		for (int i = 0; i < 12; i++) {
			Util.pushRecentlyViewed(stack, item(i, 0));
		}
		// Entries are told apart by id and type together. Pushing (5,0) again keeps ten entries,
		// while (5,2) goes on top as a separate entry within the cap. Deleting (5,0) then leaves
		// nine, with (5,2) still on top.
		Util.pushRecentlyViewed(stack, item(5, 0));
		Util.pushRecentlyViewed(stack, item(5, 2));
		assertEquals(10, stack.size());
		assertEquals(2, stack.peek().get("type"));
		Util.deleteRecentlyViewed(stack, item(5, 0));
		assertEquals(9, stack.size());
		assertEquals(5, stack.peek().get("id"));
	}

	private static Map<String, Object> item(int id, int type) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		m.put("type", type);
		return m;
	}

	@Test
	public void checksOfIdsImagesAndLists() {
		assertTrue(Util.isDigital("123"));
		assertFalse(Util.isDigital("12a"));
		assertFalse(Util.isDigital(""));
		// Both checks must pass: an accepted extension, in any letter case, and accepted leading
		// bytes.
		assertTrue(Util.isImageFile(".PNG", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
		assertTrue(Util.isImageFile(".jpg", new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 0}));
		assertFalse(Util.isImageFile(".png", "text".getBytes()));
		assertFalse(Util.isImageFile(".exe", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
		// Matching is exact with no trimming, so " b" does not match b; an index past the end
		// gives null.
		assertTrue(Util.isInArray("a,b".split(","), "b"));
		assertFalse(Util.isInArray("a, b".split(","), "b"));
		assertEquals("1", Util.getArrayValue("0,1".split(","), 1));
		assertNull(Util.getArrayValue("0".split(","), 1));
	}

	@Test
	public void md5AndRsaRoundTrip() throws Exception {
		assertEquals("827ccb0eea8a706c4c34a16891f84e7b", MD5.getMD5("12345"));
		Map<String, Object> keys = RSACoder.initKey();
		// The ciphertext goes through Base64 and back before decryption, as it would when kept as
		// text.
		byte[] secret = RSACoder.encrypt("10".getBytes(), RSACoder.getPublicKey(keys));
		assertEquals("10", new String(RSACoder.decrypt(Coder.decryptBASE64(Coder.encryptBASE64(secret)), RSACoder.getPrivateKey(keys))));
	}
}
