package com.iflytek.pushclient.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging is off until setEnabled(true). While it is off, the gated methods return 0; otherwise
 * they return the result of the Log call.
 */
public class PushLog {
	protected static boolean enabled = false;

	private static String getCallerMethodName() {
		// Frame 4 is fixed to the call depth through warnWithCaller and errorWithCaller. Wrapping
		// either one adds a frame and names the wrong method.
		return Thread.currentThread().getStackTrace()[4].getMethodName();
	}

	public static void setEnabled(boolean enabled) {
		PushLog.enabled = enabled;
	}

	public static int warn(String modName, String meg) {
		int major = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			major = Log.w(tipsTag, meg);
		}
		return major;
	}

	public static int warnWithCaller(String modName, String meg) {
		int major = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			if (TextUtils.isEmpty(meg))
				major = Log.w(tipsTag, getCallerMethodName());
			else
				major = Log.w(tipsTag, getCallerMethodName() + " | " + meg);
		}
		return major;
	}

	public static int warnWithThrowable(String modName, String meg, Throwable tr) {
		int major = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			major = Log.w(tipsTag, meg, tr);
		}
		return major;
	}

	public static int warnDebug(String modName, String meg) {
		int major = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + modName;
			major = Log.w(tipsTag, meg);
		}
		return major;
	}

	public static int warnTrace(String tag, String meg) {
		int major = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + tag;
			major = Log.w(tipsTag, meg);
		}
		return major;
	}

	public static int error(String tag, String meg) {
		int major = 0;
		if (enabled) {
			String tipsTag = "PushClient_" + tag;
			major = Log.e(tipsTag, meg);
		}
		return major;
	}

	/**
	 * This and errorWithThrowable log even when logging is disabled.
	 */
	public static int errorWithCaller(String tag, String meg) {
		int major = 0;
		String tipsTag = "PushClient_" + tag;
		major = Log.e(tipsTag, getCallerMethodName() + " | " + meg);
		return major;
	}

	public static int errorWithThrowable(String tag, String meg, Throwable th) {
		int major = 0;
		String tipsTag = "PushClient_" + tag;
		major = Log.e(tipsTag, meg, th);
		return major;
	}
}
