/*
 * Quiet close helper for streams and other Closeables, logging failures instead of throwing.
 */
package com.iflytek.pushclient.util;

import java.io.Closeable;

public class IoUtils {

	/**
	 * Null and close failures are ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			PushLog.warnWithThrowable("IoUtils", "close error", e);
		}
	}
}
