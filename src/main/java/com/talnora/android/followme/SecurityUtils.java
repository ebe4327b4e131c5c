package com.talnora.android.followme;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and the decryption of the encrypted rows the server sends (registrants, beacons,
 * abstracts).
 */
public class SecurityUtils {
	private static final int IV_LENGTH = 16;

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		return hex(digest("MD5", text));
	}

	/** SHA-256 of the UTF-8 text: a 32-byte AES key. */
	public static byte[] SHAHash(String text) {
		return digest("SHA-256", text);
	}

	/**
	 * AES/CBC/PKCS5Padding: data is the 16-byte IV followed by the cipher text; the key is 16, 24
	 * or 32 bytes.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
