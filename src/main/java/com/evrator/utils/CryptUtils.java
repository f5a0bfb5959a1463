package com.evrator.utils;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {

	/**
	 * Base64 (no line breaks) of the HMAC-SHA1 of data under key, both taken as UTF-8. The result
	 * may hold '+', '/' and '=', so callers URL-encode it. Returns null when the MAC cannot be
	 * made, for instance with an empty key.
	 */
	public static String HMACSHA1(String data, String key) {
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
			return Base64.encodeToString(raw, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
