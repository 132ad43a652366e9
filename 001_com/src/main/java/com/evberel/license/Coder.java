/*
 * Converts bytes to Base64 text and back. Decoding trims surrounding whitespace first.
 */
package com.evberel.license;

import java.util.Base64;

/**
 * BASE64编码
 */
public class Coder {

	public static String encryptBASE64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decryptBASE64(String data) {
		return Base64.getDecoder().decode(data.trim());
	}
}
