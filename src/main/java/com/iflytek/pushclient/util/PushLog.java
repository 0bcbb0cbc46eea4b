/*
 * Static wrapper over android.util.Log that prefixes every tag with PushClient_ and is gated by
 * the shared enabled flag. The warn variants and error do nothing and return 0 while the flag is
 * false, which is its starting value. errorWithCaller and errorWithThrowable ignore the flag and
 * always log. Otherwise each method returns what its Log call returns, and the WithCaller variants
 * add the caller's method name taken from the stack trace.
 */
package com.iflytek.pushclient.util;

import android.text.TextUtils;
import android.util.Log;

public class PushLog {
	protected static boolean enabled = false;

	/**
	 * Reads the frame at the fixed index 4 of the current thread's stack trace; the index depends
	 * on how many calls sit between the logged method and this one, so adding or removing a layer
	 * of wrapping changes which method's name is reported.
	 */
	private static String getCallerMethodName() {
		return Thread.currentThread().getStackTrace()[4].getMethodName();
	}

	/**
	 * Turns the gated methods on or off for the whole process.
	 */
	public static void setEnabled(boolean enabled) {
		PushLog.enabled = enabled;
	}

	public static int warn(String modName, String msg) {
		int result = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			result = Log.w(tipsTag, msg);
		}
		return result;
	}

	public static int warnWithCaller(String modName, String msg) {
		int result = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			// An empty msg logs only the caller's name, without the " | " separator.
			if (TextUtils.isEmpty(msg))
				result = Log.w(tipsTag, getCallerMethodName());
			else
				result = Log.w(tipsTag, getCallerMethodName() + " | " + msg);
		}
		return result;
	}

	public static int warnWithThrowable(String modName, String msg, Throwable tr) {
		int result = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			result = Log.w(tipsTag, msg, tr);
		}
		return result;
	}

	public static int warnDebug(String modName, String msg) {
		int result = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			result = Log.w(tipsTag, msg);
		}
		return result;
	}

	public static int warnTrace(String tag, String msg) {
		int result = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + tag;
			result = Log.w(tipsTag, msg);
		}
		return result;
	}

	public static int error(String tag, String msg) {
		int result = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + tag;
			result = Log.e(tipsTag, msg);
		}
		return result;
	}

	/**
	 * Logs even while enabled is false.
	 */
	public static int errorWithCaller(String tag, String msg) {
		int result = 0;
		String tipsTag = "PushClient_" + tag;
		result = Log.e(tipsTag, getCallerMethodName() + " | " + msg);
		return result;
	}

	public static int errorWithThrowable(String tag, String msg, Throwable th) {
		int result = 0;
		String tipsTag = "PushClient_" + tag;
		result = Log.e(tipsTag, msg, th);
		return result;
	}
}
