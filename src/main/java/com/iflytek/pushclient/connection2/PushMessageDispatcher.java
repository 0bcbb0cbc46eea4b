/*
 * Receives callbacks from the push connection and turns them into Android broadcasts, service
 * starts and log records. Each payload is split into messages and commands. A message becomes a
 * PushMessage and is dropped if its id was seen recently or its appId differs from the stored
 * "appId" preference. Otherwise a notification is sent, or cached in the database outside the
 * app's push time, and any other item type goes out raw as a transparent message. Each command
 * starts PushService. Cached notifications are sent later by distributeCachedMessages, and both
 * caching paths re-arm the push-time alarms.
 */
package com.iflytek.pushclient.connection2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.iflytek.pushclient.PushTimeSet;
import com.iflytek.pushclient.SlientTimeSet;
import com.iflytek.pushclient.client.ClientItem;
import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.data.PushMessage;
import com.iflytek.pushclient.database.MessageDatabase;
import com.iflytek.pushclient.database.entity.CachedMessage;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.core.packet.proto.PushCommand;
import com.iflytek.pushclient.core.packet.proto.PushItem;
import com.iflytek.pushclient.core.packet.proto.PushPayload;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushUtility;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PushMessageDispatcher implements PushCallback {
	private final String tag = "MsgManager";

	private Context context;
	/**
	 * Used here only to supply the device id when an app-not-found event is logged.
	 */
	private DidManager didManager;
	/**
	 * Maps an appId to its package name and ClientItem; every dispatch path needs it to find the
	 * target app.
	 */
	private ClientManager appRegistry;
	/**
	 * Holds the "t_cachedmsg" table where notifications received outside push time wait.
	 */
	private MessageDatabase dbHelper;


	public PushMessageDispatcher(Context context, ClientManager appRegistry) {
		this.context = context;
		this.appRegistry = appRegistry;
		MessageDatabase.init(context);
		ConfigManager configManager = ConfigManager.getInstance(context);
		didManager = new DidManager(context, configManager.getConfig().getServerConfig().getTokenServer());
		dbHelper = MessageDatabase.getInstance();
	}

	@Override
	public void onAppBind(String pkgName, String appId, String id, int errorCode) {
		try {

			// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that is in the stopped
			// state, and setPackage limits it to that one app. Any exception is logged and
			// swallowed, so this callback never throws back into the connection.
			Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.setPackage(pkgName);
			intent.putExtra("method", "method_bind");
			intent.putExtra("appId", appId);
			intent.putExtra("did", id);
			intent.putExtra("errorCode", errorCode);
			context.sendBroadcast(intent);

		} catch (Exception e) {
            PushLog.errorWithThrowable(tag, "onAppBind | error", e);
		}
	}

	@Override
	public void onAppUnBind(String pkgName, String appId, int reasonCode) {
		PushLog.warn(tag, "onAppUnBind | pkgName = " + pkgName + ", appId = " + appId
                + ", errorcode = " + reasonCode);
		try {

			Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.setPackage(pkgName);
			intent.putExtra("method", "method_unbind");
			intent.putExtra("appId", appId);
			intent.putExtra("errorCode", reasonCode);
			context.sendBroadcast(intent);
            PushLog.warn(tag, "onAppUnBind | send unbind message  to " + pkgName);

		} catch (Exception e) {
            PushLog.errorWithThrowable(tag, "onAppUnBind | error", e);
		}
	}

	@Override
	public void onPushPayload(PushPayload payload) {
		// Messages are dispatched before commands, and an empty or null list in either is skipped.
		if (payload == null) {
			return;
		}

		dispatchMessages(payload.getMessageList());
		dispatchCommands(payload.getCommandList());
	}

	private void dispatchMessages(List<PushItem> msgs) {
		if (msgs == null || msgs.isEmpty()) {
			return;
		}
		for (PushItem msg : msgs) {
			dispatchMessage(msg);
		}
	}

	private void dispatchMessage(PushItem pushItem) {
		if (pushItem == null) {
			return;
		}

		// The order is build, de-duplicate, log receipt, then filter by appId. A message for
		// another app is therefore still logged and recorded in the recent-id list.
		PushMessage pushMsg = buildPushMessage(pushItem);
		if (pushMsg == null) {
			return;
		}
		if (isRecentMessage(pushMsg)) {
			return;
		}
		LogCollector.logRecvMsg(context, pushMsg.getMsgId(), pushMsg.getSid(), pushMsg.getMsgType(),
				pushMsg.getRecvTime(), pushItem.getAppId());


		String appId = pushItem.getAppId();
		PreferenceStore sp = PreferenceStore.getInstance();
		if (sp == null) {
			sp = PreferenceStore.getInstance(context);
		}
		// Only messages whose appId equals the stored "appId" preference, ignoring case, go any
		// further.
		if (!sp.getString("appId", "").equalsIgnoreCase(appId)) {
			return;
		}
		String pkg = appRegistry.getClientName(appId);
        PushLog.warn(tag, "dispatchPushMsg,pkg is:" + pkg);
		// The package must be both registered and installed (getPackageInfo non-null), otherwise
		// the message is logged as app-not-found and dropped.
		if (StringUtils.isEmpty(pkg) || PushUtility.getPackageInfo(context, pkg) == null) {
			PushLog.warnDebug(tag, "dispatchPushMsg | it cannot find package by appId(" + appId + ")");
			LogCollector.logAppNotFound(context, "App not found", pushMsg.getMsgId(), appId,
					didManager.getDid(), System.currentTimeMillis());
			return;
		}

		// Only NOTIFICATION items go through the push-time check; every other type is forwarded at
		// once as a transparent message.
		if (pushItem.getType() == PushItem.ItemType.NOTIFICATION) {
			cacheOrNotify(context, pushMsg, appId, pkg);
		} else {
			sendTransparentMessage(context, pushItem, appId, pkg);
		}
	}

	private void sendNotification(Context context, PushMessage msg, String appId, String pkg) {
		// The silent flag is true only when the app has a SlientTimeSet that reports silent time
		// now. The notification is still sent either way, and the flag travels in the
		// "isSlientMsg" extra.
		boolean bIsSlientTime = false;
		ClientItem clientItem = appRegistry.getClientItem(appId);
		if(null != clientItem)
		{
			SlientTimeSet slientTimeSet = clientItem.getSlientTimeSet();
			if(null != slientTimeSet)
			{
				if(slientTimeSet.isSlientTime())
				{
					bIsSlientTime = true;
				}

			}			
		}
		Intent intent = new Intent("com.iflytek.pushclient.action.notification.SHOW");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setPackage(pkg);
		intent.putExtra("message", msg.toJson());
		intent.putExtra("pkgName", context.getPackageName());
		intent.putExtra("className", "com.iflytek.pushclient.manager.PushService");
		intent.putExtra("isSlientMsg", bIsSlientTime);
		sendBroadcastSafely(context, intent);
        PushLog.warn(tag, "dispatchNotifyMessage | send msg " + msg.getMsgId() + " to " + pkg);
	}

	private void sendTransparentMessage(Context context, PushItem pushItem, String appId, String pkg) {
		Intent intent = new Intent("com.iflytek.pushclient.action.MESSAGE");
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setPackage(pkg);

		String msgId = pushItem.getMsgId();
		intent.putExtra("msgId", msgId);

		// The extra content is passed on as raw bytes, whereas buildPushMessage decodes the same
		// field as UTF-8 text.
		ByteString msgContent = pushItem.getExtraContent();
		if (msgContent != null) {
			intent.putExtra("msgContent", msgContent.toByteArray());
		}

		sendBroadcastSafely(context, intent);
        PushLog.warn(tag, "dispatchTranserMessage | send msg " + msgId + " to " + pkg);
	}

	/**
	 * Wraps sendBroadcast so that a failure is only logged and never stops the caller.
	 */
	private void sendBroadcastSafely(Context context, Intent intent) {

		try {

			context.sendBroadcast(intent);

		} catch (Exception e) {
            PushLog.errorWithThrowable(tag, "dispatchPushMsg | error", e);
		}
	}

	private void dispatchCommands(List<PushCommand> commands) {
		if (commands == null || commands.isEmpty()) {
			return;
		}
		for (PushCommand command : commands) {
			dispatchCommand(command);
		}
	}

	private void dispatchCommand(PushCommand pushCommand) {
		if (pushCommand == null) {
			return;
		}
		// This is an explicit intent to PushService carrying the command's enum name. The receipt
		// is logged under this app's own appId from getCurrentAppId.
		Intent intent = new Intent();
		intent.setClass(context, PushService.class);
		intent.putExtra("method", "method_cmd");
		intent.putExtra("method_cmd_name",
				pushCommand.getCommand().toString());

		context.startService(intent);

		LogCollector.logRecvMsg(context, pushCommand.getMsgId(), pushCommand.getSid(),
				pushCommand.getCommand().toString(), System.currentTimeMillis(),
				getCurrentAppId());
	}


	@Override
	public void onStateChanged(int state, String serverAddress, Exception e) {
		String errorMessage = null;
		if (e != null) {
			errorMessage = e.getLocalizedMessage();
		}
		int stateCode;
		// State 0 maps to 1000 and any other value to 1001; for example state 3 gives 1001.
		// errorMessage stays null when no exception is passed.
		if (state == 0) {
			stateCode = 1000;
		} else {
			stateCode = 1001;
		}
		// Unlike the bind and unbind broadcasts, no package is set here, so any receiver of this
		// action gets the state change.
		Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
		intent.putExtra("method", "method_state_changed");
		intent.putExtra("method_state", stateCode);
		context.sendBroadcast(intent);

		LogCollector.logError(context, stateCode, errorMessage, serverAddress, System.currentTimeMillis());
	}

	/**
	 * The protobuf byte fields are decoded as UTF-8. recvTime is stamped with the current time,
	 * and that stamp is what isRecentMessage stores for eviction and what the delete handler reads
	 * back.
	 */
	private PushMessage buildPushMessage(PushItem pushItem) {
		if (pushItem == null) {
			return null;
		}
		PushMessage message = new PushMessage();
		message.setAppId(pushItem.getAppId());
		message.setMsgId(pushItem.getMsgId());
		if (pushItem.getType() != null) {
			message.setMsgType(pushItem.getType().toString());
		}
		if (pushItem.getTitle() != null) {
			message.setTitle(pushItem.getTitle().toStringUtf8());
		}
		if (pushItem.getContent() != null) {
			message.setContent(pushItem.getContent().toStringUtf8());
		}
		if (pushItem.getAction() != null) {
			message.setAction(pushItem.getAction().toString());
		}
		message.setExpireTime(pushItem.getExpireTime());
		message.setNofityShowTime(pushItem.getNotifyShowTime());
		if (pushItem.getIcon() != null) {
			message.setIcon(pushItem.getIcon().toStringUtf8());
		}
		message.setRecvTime(System.currentTimeMillis());
		message.setSid(pushItem.getSid());
		message.setNotificationBuilderId(pushItem.getNotificationBuilderId());
		if (pushItem.getExtraContent() != null) {
			message.setExtraContent(pushItem.getExtraContent().toStringUtf8());
		}
		if (pushItem.getCustomAction() != null) {
			message.setCustomAction(pushItem.getCustomAction().toStringUtf8());
		}
		return message;
	}

	/**
	 * If the message string cannot be parsed, nothing is logged or sent. After the click broadcast
	 * reaches the owning package, the action decides one more step: StartApp (case ignored)
	 * launches the app, OpenWeb opens customAction as a URI and CUSTOM launches it as a custom
	 * URI. Any other action ends after the broadcast.
	 */
	public void handelNotificationClick(String strMessage, String appId,
			String msgId) {
		Intent clickIntent = new Intent("com.iflytek.pushclient.action.notification.CLICK");
		clickIntent.putExtra("message", strMessage);
		clickIntent.putExtra("appId", appId);
		clickIntent.putExtra("msgId", msgId);

		PushMessage pushMessage = PushMessage.parser(strMessage);
        PushLog.warn(tag, "handelNotificationClick | msg = "
                + strMessage);
		if (pushMessage == null) {
			return;
		}
		LogCollector.logClickMsg(context, pushMessage.getMsgId(), pushMessage
				.getAction(), pushMessage.getRecvTime(), System
				.currentTimeMillis(), pushMessage.getAppId());
		String pkg;
		pkg = appRegistry.getClientName(appId);
		
		if(TextUtils.isEmpty(pkg))
		{
            PushLog.warnDebug(tag, "handelNotificationClick | it cannot find package by appId(" + appId + ")");
			return;
		}

		clickIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		clickIntent.setPackage(pkg);

		sendBroadcastSafely(context, clickIntent);

		if (StringUtils.isEqualIgnoreCase(PushItem.ActionType.StartApp
				.toString(), pushMessage.getAction())) {
			PushUtility.launchApp(context, pkg);
		}

		else if (StringUtils.isEqual(PushItem.ActionType.OpenWeb
				.toString(), pushMessage.getAction())) {
			PushUtility.openUri(context, pushMessage.getCustomAction());
		} else if (StringUtils.isEqual(PushItem.ActionType.CUSTOM
				.toString(), pushMessage.getAction())) {
			PushUtility.launchCustomUri(context,
					pushMessage.getCustomAction());
		}
	}

	/**
	 * A deletion is logged through logClickMsg with the action "Clear", the stored receive time
	 * and the current time. An empty msgId or message string, or a string that fails to parse,
	 * logs nothing.
	 */
	public void handelNotificationDelete(String strMsg, String appId, String msgId) {
        PushLog.warn(tag, "handelNotificationDelete | strMsg = " + strMsg);
		if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(strMsg)) {
			return;
		}
		PushMessage msg = PushMessage.parser(strMsg);
		if (msg == null) {
			return;
		}
		long recvTime = msg.getRecvTime();
		long actTime = System.currentTimeMillis();
        PushLog.warn(tag,
				"handelNotificationDelete | recvTime = " + recvTime + ", actTime = " + actTime);
		LogCollector.logClickMsg(context, msg.getMsgId(),
				"Clear", recvTime, actTime, msg.getAppId());
	}

	/**
	 * Looks up the ClientItem registered under this app's own package name, returning an empty
	 * string when there is none.
	 */
	private String getCurrentAppId() {
		String appId = "";
		String pkgName = context.getPackageName();
		ClientItem item = appRegistry.findClientItem(pkgName);
		if (item == null) {
			return appId;
		}
		return item.getAppId();
	}

	// Remembers the ids of the five most recent messages so that duplicates are dropped.
	private boolean isRecentMessage(PushMessage pushMsg) {
		// The class-level lock makes the read-modify-write of the preference atomic across all
		// instances and threads.
		synchronized (PushMessageDispatcher.class) {
			PreferenceStore store = PreferenceStore.getInstance(context);
			String recentMsgsString = store.getString("com.iflytek.pushclient.recent_msgs");
			// The first message ever seen starts a new JSON object keyed by message id with its
			// receive time as the value.
			if (TextUtils.isEmpty(recentMsgsString)) {
				JSONObject json = new JSONObject();
				try {
					json.put(pushMsg.getMsgId(), pushMsg.getRecvTime());
				} catch (JSONException e) {
                    e.printStackTrace();
				}
				store.putString("com.iflytek.pushclient.recent_msgs", json.toString());
				return false;
			}

			try {
				JSONObject recentMsgs = new JSONObject(recentMsgsString);
				if (recentMsgs.has(pushMsg.getMsgId())) {
					return true;
				}
				// When the list is full, the entry with the smallest timestamp is evicted. For
				// example, with {a:100,b:200,c:300,d:400,e:500}, a new message f at 600 removes a
				// and adds f.
				if (recentMsgs.length() < 5) {
					recentMsgs.put(pushMsg.getMsgId(), pushMsg.getRecvTime());
				} else {
					Iterator<String> iterator = recentMsgs.keys();
					String oldestMsgId = "";
					long oldestMsgTimestamp = Long.MAX_VALUE;
					while (iterator.hasNext()) {
						String key = iterator.next();
						long timestamp = recentMsgs.optLong(key);
						if (timestamp < oldestMsgTimestamp) {
							oldestMsgId = key;
							oldestMsgTimestamp = timestamp;
						}
					}
					recentMsgs.remove(oldestMsgId);
					recentMsgs.put(pushMsg.getMsgId(), pushMsg.getRecvTime());
				}
				store.putString("com.iflytek.pushclient.recent_msgs", recentMsgs.toString());
			} catch (JSONException e) {
                e.printStackTrace();
			}
			return false;
		}
	}

	// Outside the app's push time for today the message is cached, up to the app's cache limit.
	private void cacheOrNotify(Context context, PushMessage pushMsg, String appid, String pkgName) {
        PushLog.warn(tag, "handleNotifyMessage | msg = "
                + pushMsg.toJson());
		ClientItem clientItem = appRegistry.getClientItem(appid);
		if(null == clientItem){
			return;
		}
		Calendar calendar = Calendar.getInstance();
		// The weekday number is used as a string key, so day 3 looks up "3". When the app has no
		// set for today, or the current time of day is inside push time, the notification is sent
		// immediately.
		long cur_time = TimeUtil.getTimeOfDayMillis(calendar);
		int cur_week  = TimeUtil.getDayOfWeek(calendar);
		HashMap<String, PushTimeSet> tmpTimes = clientItem.getPushTimeSets();
		PushTimeSet pushTimeSet = null;
		if(null != tmpTimes)
		{
			pushTimeSet = tmpTimes.get(cur_week+"");
		}
		if(null == pushTimeSet || pushTimeSet.isPushTime(cur_time)){
			sendNotification(context, pushMsg, appid, pkgName);
			return;
		}
		List<CachedMessage> cachedMessages;
		// A limit of -1 means unlimited. Otherwise a message arriving when the cached count is
		// already at or above the limit is discarded; for example, with a limit of 10 and 10 rows
		// cached, the 11th is dropped.
		int cachedMsgNum = clientItem.getMsgCacheNum();
		cachedMessages = dbHelper.query("t_cachedmsg", null,
				"appId = ?", new String[]{appid} , null, null, "", CachedMessage.class);
		if(-1 != cachedMsgNum && null != cachedMessages && cachedMessages.size() >= cachedMsgNum){
            PushLog.warn(tag, "handleNotifyMessage | message discarded.");
		}else{
			List<CachedMessage> cachedMessagesTosave = new ArrayList<CachedMessage>();
			cachedMessagesTosave.add(new CachedMessage(pushMsg));
			if(0L < dbHelper.insert("t_cachedmsg", cachedMessagesTosave)){
                PushLog.warn(tag, "handleNotifyMessage | message saved to database.");
			}
		}
		// The alarms are reconfigured whether the message was saved or discarded.
		PushTimeAlarmManager.getInstance(context.getApplicationContext()).configAllPushTimeAlarms();
	}

	/**
	 * Sends each cached row as a notification only if the app is still registered, then deletes
	 * this appId's rows either way and re-arms the alarms. The silent flag is worked out again at
	 * send time, not at caching time.
	 */
	public void distributeCachedMessages(String pkgName, String appId) {
        PushLog.warn(tag, "distpatchCachedMessage | pkgName = "
                + pkgName + ", appId = " + appId);
		List<CachedMessage> cachedMessages;
		cachedMessages = dbHelper.query("t_cachedmsg", null,
				"appId = ?", new String[]{appId} , null, null, "", CachedMessage.class);
		if(null == cachedMessages){
			return;
		}
		ClientItem clientItem = appRegistry.getClientItem(appId);
		if(null != clientItem){
			for(CachedMessage msg: cachedMessages){
				sendNotification(context, msg, appId, pkgName);	
			}
		}
		dbHelper.delete("t_cachedmsg", "appid = ?",  new String[]{appId});
		PushTimeAlarmManager.getInstance(context.getApplicationContext()).configAllPushTimeAlarms();
	}

}
