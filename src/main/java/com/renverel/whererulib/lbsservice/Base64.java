package com.renverel.whererulib.lbsservice;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet with padding), encoded on one line.
 */
public class Base64 {
	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Whitespace, such as line breaks, is ignored.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad Base64: " + e.getMessage());
		}
	}
}
