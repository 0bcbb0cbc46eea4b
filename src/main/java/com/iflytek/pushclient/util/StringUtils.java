/*
 * Null-tolerant string checks and the MD5 hex digest.
 */
package com.iflytek.pushclient.util;

import android.text.TextUtils;

import java.security.MessageDigest;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * Two nulls are equal; null never equals a string.
	 */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqualIgnoreCase(String a, String b) {
		// Same null rules as isEqual, ignoring letter case.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Request signature: the MD5 of the UTF-8 text, as 32 lower-case hex digits.
	 */
	public static String digest(String content) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// b & 0xff turns a negative byte into 0 to 255, so a byte of -1 prints as "ff"
				// rather than a sign-extended value.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			PushLog.errorWithThrowable("StringUtils", "digest error", e);
			// Any failure, such as null content, yields an empty string.
			return "";
		}
	}
}
