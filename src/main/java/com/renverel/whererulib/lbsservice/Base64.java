package com.renverel.whererulib.lbsservice;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet with padding), encoded on one line.
 */
public class Base64 {
	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Whitespace, such as line breaks, is ignored.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("bad Base64: " + e.getMessage());
		}
	}
}
