/*
 * Android service that hands each start intent to the PushConnectionManager singleton. Heartbeat
 * alarms, notification clicks and deletions, and connectivity changes each go to their own
 * handler; any other intent is routed by its method extra in handleMethod. Every command first
 * calls initPushSDK and is handled only when that returns true. Every path returns START_STICKY,
 * so the system restarts the service after killing it.
 */
package com.iflytek.pushclient.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.iflytek.pushclient.InternalConstant;
import com.iflytek.pushclient.connection2.PushConnectionManager;
import com.iflytek.pushclient.connection2.TagsUtil;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.util.PushLog;

/**
 * 推送服务：把收到的请求交给PushConnectionManager处理。
 * 多个应用中只有占有LocalServerSocket的主PushService处理请求。
 */
public class PushService extends Service {

	private final String TAG = "PushService";

	@Override
	public void onCreate() {
		super.onCreate();
		// The result is ignored here; onStartCommand calls initPushSDK again and decides by that
		// result.
		PushConnectionManager.getInstance(this).initPushSDK();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PushConnectionManager manager = PushConnectionManager.getInstance(this);
		// Every request re-runs the election, so method_check_pushservice and
		// method_heart_beat need nothing more; a client PushService handles nothing.
		if (intent == null || !manager.initPushSDK()) {
			// A restarted sticky service can be handed a null intent, which is dropped.
			return START_STICKY;
		}
		String action = intent.getAction();
		String appId = intent.getStringExtra(PushConstants.EXTRA_APPID);
		String message = intent.getStringExtra(PushConstants.EXTRA_MESSAGE);
		String msgId = intent.getStringExtra(PushConstants.EXTRA_MSG_ID);
		PushLog.warn(TAG, "onStartCommand | action = " + action);

		// The alarm extra is checked before the action, so an intent carrying it is treated as a
		// heartbeat whatever its action.
		if (intent.hasExtra(InternalConstant.ALARM_ALERT)) {
			manager.handleHeartbeatAlarm();
		} else if (PushConstants.ACTION_NOTIFICATION_CLICK.equals(action)) {
			manager.handleMessageReceipt(message, appId, msgId);
		} else if (PushConstants.ACTION_NOTIFICATION_DELETE.equals(action)) {
			manager.handleMessageCancel(message, appId, msgId);
		} else if (PushConstants.ACTION_CONNECTIVITY_CHANGE.equals(action)) {
			manager.handleConnectChanged();
		} else {
			handleMethod(manager, intent, appId, msgId);
		}
		return START_STICKY;
	}

	private void handleMethod(PushConnectionManager manager, Intent intent, String appId, String msgId) {
		String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
		String pkgName = intent.getStringExtra(PushConstants.EXTRA_PACKAGE_NAME);

		// A missing or unknown method matches no branch, and the intent is ignored.
		if (PushConstants.METHOD_BIND.equals(method)) {
			manager.handleBind(pkgName, appId, intent.getBooleanExtra(PushConstants.EXTRA_FORCE_BIND, false));
		} else if (PushConstants.METHOD_UNBIND.equals(method)) {
			manager.handleUnbind(pkgName, appId);
		} else if (PushConstants.METHOD_TAGS.equals(method)) {
			// valueOf throws when the type extra is missing or is not a TagType name, and nothing
			// here catches it.
			manager.handleTags(pkgName, appId, intent.getIntExtra(PushConstants.EXTRA_TAGS_CMD, 0),
					intent.getStringExtra(PushConstants.EXTRA_TAGS_CONTENT),
					TagsUtil.TagType.valueOf(intent.getStringExtra(PushConstants.EXTRA_TAGS_TYPE)));
		} else if (PushConstants.METHOD_PUSHTIME.equals(method)) {
			manager.handlePushTime(pkgName, appId, intent.getStringExtra(PushConstants.EXTRA_PUSHTIME_SET),
					intent.getIntExtra(PushConstants.EXTRA_MSG_CACHE_NUM, 0));
		} else if (PushConstants.METHOD_PUSHTIME_ALRM.equals(method)) {
			manager.handleMessageAck(pkgName, appId);
		} else if (PushConstants.METHOD_MSGACK.equals(method)) {
			// The ack is logged with the current time before the manager handles it.
			LogCollector.logAckMsg(this, msgId, intent.getStringExtra(PushConstants.EXTRA_MSG_TYPE),
					System.currentTimeMillis(), appId);
			manager.handleMessageAck(pkgName, appId);
		} else if (PushConstants.METHOD_SLIENT_TIME.equals(method)) {
			manager.handleSlientTime(pkgName, appId, intent.getStringExtra(PushConstants.EXTRA_SLIENT_TIME));
		} else if (PushConstants.METHOD_ONRESUME.equals(method)) {
			manager.handleOnResume();
		} else if (PushConstants.METHOD_CMD.equals(method)) {
			manager.handleCmd(intent.getStringExtra(PushConstants.METHOD_CMD_NAME));
		} else if (PushConstants.METHOD_BREAK.equals(method)) {
			manager.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;
	}
}
