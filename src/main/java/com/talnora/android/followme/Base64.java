package com.talnora.android.followme;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the Base64 text of the encrypted data the server sends (line breaks and missing padding
 * are accepted).
 */
public class Base64 {

	public static byte[] decode(String source) throws Base64DecoderException {
		return decode(source.getBytes(StandardCharsets.US_ASCII));
	}

	public static byte[] decode(byte[] source) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
