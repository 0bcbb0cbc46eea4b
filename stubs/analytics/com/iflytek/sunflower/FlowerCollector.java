/*
 * Stand-in for the maker's analytics library, which can't be had here: it keeps what the SDK
 * hands it (parameters, log records, resume and pause counts) in memory and sends nothing.
 */
package com.iflytek.sunflower;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowerCollector {

	public static boolean debugMode;
	public static final Map<String, String> parameters = new HashMap<String, String>();
	public static final List<JSONObject> logs = new ArrayList<JSONObject>();
	public static int resumeCount;
	public static int pauseCount;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static synchronized void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public static synchronized void onLog(Context context, JSONObject log, String type,
			HashMap<String, String> extra) {
		if (log != null) {
			logs.add(log);
		}
	}

	public static synchronized void onResume(Context context) {
		resumeCount++;
	}

	public static synchronized void onPause(Context context) {
		pauseCount++;
	}
}
