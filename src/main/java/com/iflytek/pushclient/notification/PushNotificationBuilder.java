/*
 * Describes a notification style and builds Android notifications from it. Setters fill the
 * fields, toJson and fromJson carry them as JSON for PreferenceStore, and being Serializable lets
 * the whole object travel as an intent extra. construct applies the style to one PushMessage,
 * creating the notification channel first on API 26 and above.
 */
package com.iflytek.pushclient.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.iflytek.pushclient.InternalConstant;
import com.iflytek.pushclient.data.PushMessage;
import com.iflytek.pushclient.util.PushLog;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 状态栏通知样式：图标、flags、defaults、声音和振动。
 * 通过Intent extra传递，按样式id保存在InternalConstant的五个键下。
 */
public class PushNotificationBuilder implements Serializable {

	/**
	 * One channel serves every push notification, and construct creates it again on each call.
	 */
	private static final String CHANNEL_ID = "com.iflytek.pushclient";

	/**
	 * 0 means unset; construct then falls back to the app icon and then to the system default
	 * icon.
	 */
	private int statusbarIcon;
	private int notificationFlags = Notification.FLAG_AUTO_CANCEL;
	private int notificationDefaults = Notification.DEFAULT_ALL;
	private String notificationSound;
	private long[] vibratePattern;

	public void setStatusbarIcon(int statusbarIcon) {
		this.statusbarIcon = statusbarIcon;
	}

	public void setNotificationFlags(int notificationFlags) {
		this.notificationFlags = notificationFlags;
	}

	public void setNotificationDefaults(int notificationDefaults) {
		this.notificationDefaults = notificationDefaults;
	}

	public void setNotificationSound(String notificationSound) {
		this.notificationSound = notificationSound;
	}

	public void setVibratePattern(long[] vibratePattern) {
		this.vibratePattern = vibratePattern;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(InternalConstant.STATUS_BAR_ICON, statusbarIcon);
			json.put(InternalConstant.NOTIFICATION_FLAGS, notificationFlags);
			json.put(InternalConstant.NOTIFICATION_DEFAULTS, notificationDefaults);
			// putOpt skips a null sound, and a null pattern is left out below, so both come back
			// null from fromJson.
			json.putOpt(InternalConstant.NOTIFICATION_SOUND, notificationSound);
			if (vibratePattern != null) {
				JSONArray pattern = new JSONArray();
				for (long duration : vibratePattern) {
					pattern.put(duration);
				}
				json.put(InternalConstant.VIBRATE_PATTERN, pattern);
			}
		} catch (Exception e) {
			PushLog.warnWithThrowable("PushNotificationBuilder", "toJson", e);
		}
		return json;
	}

	/**
	 * Returns null for empty or malformed text.
	 */
	public static PushNotificationBuilder fromJson(String text) {
		try {
			JSONObject json = new JSONObject(text);
			PushNotificationBuilder builder = new PushNotificationBuilder();
			builder.statusbarIcon = json.optInt(InternalConstant.STATUS_BAR_ICON);
			// Missing keys read as 0 rather than the field defaults; toJson always writes these
			// three, so only JSON from elsewhere gets zeros.
			builder.notificationFlags = json.optInt(InternalConstant.NOTIFICATION_FLAGS);
			builder.notificationDefaults = json.optInt(InternalConstant.NOTIFICATION_DEFAULTS);
			// The null fallback keeps a missing sound null instead of turning it into an empty
			// string.
			builder.notificationSound = json.optString(InternalConstant.NOTIFICATION_SOUND, null);
			JSONArray pattern = json.optJSONArray(InternalConstant.VIBRATE_PATTERN);
			if (pattern != null) {
				builder.vibratePattern = new long[pattern.length()];
				for (int i = 0; i < pattern.length(); i++) {
					// A non-numeric entry throws and makes the whole result null.
					builder.vibratePattern[i] = pattern.getLong(i);
				}
			}
			return builder;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A silent notification gets no defaults, sound or vibration.
	 */
	public Notification construct(Context context, PushMessage msg, boolean silent,
			PendingIntent contentIntent, PendingIntent deleteIntent) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// For example, statusbarIcon 0 in an app whose manifest sets no icon gives 0 here, so the
		// system default icon is used.
		int icon = statusbarIcon != 0 ? statusbarIcon : context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
				.setContentTitle(msg.getTitle())
				.setContentText(msg.getContent())
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setDeleteIntent(deleteIntent);
		if (!silent) {
			builder.setDefaults(notificationDefaults);
			if (notificationSound != null) {
				builder.setSound(Uri.parse(notificationSound));
			}
			if (vibratePattern != null) {
				builder.setVibrate(vibratePattern);
			}
		}
		Notification notification = builder.build();
		// Flags are ORed in after build, keeping the ones build set; with the default
		// FLAG_AUTO_CANCEL, tapping the notification removes it.
		notification.flags |= notificationFlags;
		return notification;
	}
}
