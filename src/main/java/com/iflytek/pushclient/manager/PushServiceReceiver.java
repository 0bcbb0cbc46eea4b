/*
 * Broadcast receiver that shows push notifications in the app, applies bind-sync commands, and
 * forwards every other broadcast to PushService. handleBindSync saves notification styles as JSON
 * in PreferenceStore under BUILDER_KEY plus the style id, and loadBuilder reads them back when
 * showNotification builds a notification. The click and delete intents attached to the
 * notification are sent to the package and class named in the incoming broadcast.
 */
package com.iflytek.pushclient.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.pushclient.PushManager;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.data.PushMessage;
import com.iflytek.pushclient.notification.PushNotificationBuilder;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.PushLog;

/**
 * SDK的广播接收者：METHOD、网络变化和开机广播转给PushService；
 * 在应用内显示通知，并处理BIND_SYNC（通知样式、重新绑定）。
 */
public class PushServiceReceiver extends BroadcastReceiver {

	private final String TAG = "PushServiceReceiver";

	/**
	 * Style 3, for example, is stored under EXTRA_NOTIFICATION_BUILDER followed by "_3".
	 */
	private static final String BUILDER_KEY = PushConstants.EXTRA_NOTIFICATION_BUILDER + "_";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushConstants.ACTION_NOTIFICATION_SHOW.equals(action)) {
			showNotification(context, intent);
		} else if (PushConstants.ACTION_BIND_SYNC.equals(action)) {
			handleBindSync(context, intent);
		} else {
			try {
				// Copying keeps the action and all extras, so PushService sees the same request.
				Intent service = new Intent(intent);
				service.setClass(context, PushService.class);
				context.startService(service);
			} catch (Exception e) {
				// Any failure to start the service is logged, and the broadcast is dropped.
				PushLog.errorWithThrowable(TAG, "onReceive | start PushService error", e);
			}
		}
	}

	private void handleBindSync(Context context, Intent intent) {
		String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
		PreferenceStore store = PreferenceStore.getInstance(context);
		if (PushConstants.METHOD_SET_NOTIFICATION_BUILDER.equals(method)) {
			PushNotificationBuilder builder = (PushNotificationBuilder) intent
					.getSerializableExtra(PushConstants.EXTRA_NOTIFICATION_BUILDER);
			// With no id given, the style is saved as 0, the fallback style that loadBuilder tries
			// second.
			int builderId = intent.getIntExtra(PushConstants.EXTRA_NOTIFICATION_BUILDER_ID, 0);
			// A missing builder leaves any stored style unchanged.
			if (builder != null) {
				store.putString(BUILDER_KEY + builderId, builder.toJson().toString());
			}
		} else if (PushConstants.EXTRA_RELOGIN.equals(method)) {
			// Rebinding uses the app id saved under "appId" and does nothing when none is stored.
			String appId = store.getString("appId", "");
			if (!TextUtils.isEmpty(appId)) {
				PushManager.startWork(context, appId);
			}
		}
	}

	/**
	 * The style is the message's builder id, else style 0, else the default style.
	 */
	private PushNotificationBuilder loadBuilder(Context context, int builderId) {
		PreferenceStore store = PreferenceStore.getInstance(context);
		// An absent key reads as "", which fromJson turns into null, so the next fallback is
		// tried.
		PushNotificationBuilder builder = PushNotificationBuilder.fromJson(store.getString(BUILDER_KEY + builderId));
		if (builder == null) {
			builder = PushNotificationBuilder.fromJson(store.getString(BUILDER_KEY + 0));
		}
		return builder != null ? builder : new PushNotificationBuilder();
	}

	private void showNotification(Context context, Intent intent) {
		String message = intent.getStringExtra(PushConstants.EXTRA_MESSAGE);
		PushMessage msg = PushMessage.parser(message);
		if (msg == null) {
			PushLog.warn(TAG, "showNotification | message is null");
			return;
		}
		// 点击和清除都交给发出通知的PushService
		Intent click = new Intent(PushConstants.ACTION_NOTIFICATION_CLICK);
		click.setClassName(intent.getStringExtra(PushConstants.EXTRA_PACKAGE_NAME),
				intent.getStringExtra(PushConstants.EXTRA_CLASS_NAME));
		click.putExtra(PushConstants.EXTRA_MESSAGE, message);
		click.putExtra(PushConstants.EXTRA_APPID, msg.getAppId());
		click.putExtra(PushConstants.EXTRA_MSG_ID, msg.getMsgId());
		// Same target and extras as the click intent; only the action differs.
		Intent delete = new Intent(click).setAction(PushConstants.ACTION_NOTIFICATION_DELETE);

		// A repeated msgId gives the same id, so the new notification replaces the old one and
		// FLAG_CANCEL_CURRENT replaces its pending intents. Click and delete can share the request
		// code because their actions differ.
		int notifyId = msg.getMsgId().hashCode();
		PendingIntent contentIntent = PendingIntent.getService(context, notifyId, click,
				PendingIntent.FLAG_CANCEL_CURRENT);
		PendingIntent deleteIntent = PendingIntent.getService(context, notifyId, delete,
				PendingIntent.FLAG_CANCEL_CURRENT);

		boolean silent = intent.getBooleanExtra(PushConstants.EXTRA_IS_SLIENT_MSG, false);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(PushConstants.NOTIFICATION_TAG, notifyId, loadBuilder(context, msg.getNotificationBuilderId())
				.construct(context, msg, silent, contentIntent, deleteIntent));
	}
}
