/*
 * Decodes Base64 text with the platform decoder and its DEFAULT flags. Malformed input throws
 * IllegalArgumentException.
 */
package com.obdefen.ephone.util;

/**
 * Base64 decoding of the configuration reply, handing on to the platform's Base64.
 */
public class Base64 {

	public static byte[] decodeFast(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
