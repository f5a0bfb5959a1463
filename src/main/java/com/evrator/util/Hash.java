package com.evrator.util;

import java.security.MessageDigest;

/**
 * Lower-case hex digests of UTF-8 text. Both return null if the digest cannot be made.
 */
public class Hash {

	public static String sha1(String text) {
		return digest("SHA-1", text);
	}

	public static String md5(String text) {
		return digest("MD5", text);
	}

	/**
	 * Two lower-case hex digits per byte, e.g. {0x0a, 0xff} gives "0aff".
	 */
	public static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder(data.length * 2);
		for (byte b : data) {
			int v = b & 0xff;
			if (v < 0x10) {
				buf.append('0');
			}
			buf.append(Integer.toHexString(v));
		}
		return buf.toString();
	}

	private static String digest(String algorithm, String text) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(text.getBytes("UTF-8"));
			return convertToHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
