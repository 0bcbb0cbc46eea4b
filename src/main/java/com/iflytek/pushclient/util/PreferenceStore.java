/*
 * Wraps one private SharedPreferences file in a lazily made singleton; every write commits before
 * returning, so the value is saved when the call ends.
 */
package com.iflytek.pushclient.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store, one SharedPreferences file. getInstance() is null until a
 * context-taking call has created the store.
 */
public class PreferenceStore {

	private static final String PREFERENCES_NAME = "com.iflytek.pushclient";

	private static PreferenceStore instance;

	private SharedPreferences preferences;

	private PreferenceStore(Context context) {
		// The application context is kept, so the static instance does not hold on to the
		// passed-in component.
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}

	public static PreferenceStore getInstance() {
		return instance;
	}

	/**
	 * Synchronized so two first calls make only one store; the context only matters on the very
	 * first call.
	 */
	public static synchronized PreferenceStore getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceStore(context);
		}
		return instance;
	}

	/**
	 * Identical to getInstance(Context).
	 */
	public static PreferenceStore init(Context context) {
		return getInstance(context);
	}

	public String getString(String key) {
		// A missing key reads as "".
		return getString(key, "");
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}
}
