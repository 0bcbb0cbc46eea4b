/*
 * Abstract broadcast receiver an app subclasses to get push results. onReceive sends the four push
 * actions to private handlers, which unpack Intent extras and call the abstract callbacks. The
 * bind handler also writes the first-bind marker that PushManager.startWork reads and re-sends the
 * preset tags when they have changed. The tag handler stores the preset tags the service accepted,
 * which is the copy both this class and PushManager compare against. onReceive is final, so
 * subclasses change behaviour only through the callbacks.
 */
package com.iflytek.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.pushclient.connection2.TagsUtil;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.data.PushMessage;

public abstract class PushReceiver extends BroadcastReceiver {

	protected abstract void onBind(Context context,String did, String appId, int errorCode);

	protected abstract void onUnBind(Context context,String did, String appId, int errorCode);

	protected abstract void onMessage(Context context,String msgId, byte[] msgContent);

	protected abstract void onClickNotification(Context context,String msgId,String title,String content,String ext);

	protected abstract void onTags(Context context, String opt, String tags, int result);
	
	protected abstract void onStateChanged(Context context, int state);

	@Override
	public final void onReceive(Context context, Intent intent){
		if (intent == null){
			PushLog.warnDebug("PushReceiver", "onReceive | intent is null");
			return;
		}
		String action = intent.getAction();
		// Actions other than these four are ignored silently.
		if ("com.iflytek.pushclient.action.MESSAGE".equals(action)){

			handleMessage(context, intent);

		} else if ("com.iflytek.pushclient.action.RECEIVE".equals(action)) {

			handleBind(context, intent);

		} else if ("com.iflytek.pushclient.action.notification.CLICK".equals(action)){
			
			handleNotificationClick(context, intent);
			
		} else if("com.iflytek.pushclient.action.TAGS".equals(action)){
			
			handleTags(context, intent);
		} 
	}


	private void handleMessage(Context context, Intent intent)  {
		String msgId = intent.getStringExtra("msgId");
		byte[] msgContent = intent.getByteArrayExtra("msgContent");

		PushLog.warnDebug("PushReceiver","handleMessage | msgId = " + msgId);

		// Messages without an id are dropped; msgContent is passed on as read and may be null.
		if(TextUtils.isEmpty(msgId)){
			PushLog.warnDebug("PushReceiver","handleMessage | msgId is null");
			return;
		}
		
		onMessage(context, msgId, msgContent);

	}
	
	private void sendPresetTags(Context ctx, String appId){
		String presetTags = TagsUtil.getPresetTags(ctx).toString();
		String oldPresetTags = PreferenceStore.init(ctx).getString(
				"com.iflytek.pushclient.basic_preset_tags", "");
		
		PushLog.warnDebug("PushReceiver", "newPresetTags: " + presetTags + " oldPresetTags: " + oldPresetTags);
		
		// The stored copy is only written in handleTags after a successful BASIC_PRESET result, so
		// unchanged presets are not re-sent on every bind, and presets are re-sent until the
		// service confirms them.
		if( oldPresetTags.equals(presetTags))
			return;
		
		Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
		intent.putExtra("method", "method_tags");
		intent.putExtra("tags_cmd", PushConstants.TAGS_CMD_SET);//1为覆盖
		intent.putExtra("tags_content",presetTags);
		intent.putExtra("tags_type",TagsUtil.TagType.BASIC_PRESET.name());
		intent.putExtra("appId", appId);
		intent.putExtra("pkgName", ctx.getPackageName());
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		ctx.sendBroadcast(intent);
	}
	
	private void handleTags(Context context, Intent intent) {

		// tags_type must be one of the TagType names; valueOf throws on a missing or unknown
		// value.
		TagsUtil.TagType type = TagsUtil.TagType.valueOf(intent.getStringExtra("tags_type"));
		
		String tags = intent.getStringExtra("tags_content");
		int opt = intent.getIntExtra("tags_cmd", 0);
		int errorCode = intent.getIntExtra("errorCode", 0);
		// A successful BASIC_PRESET result is stored and is not reported to the app. Failed preset
		// results, and every other tag type, go to onTags, with tags_cmd used as an index into
		// TAGS_OPERATIONS.
		if(0 == errorCode && TagsUtil.TagType.BASIC_PRESET == type){
			PreferenceStore.init(context).putString("com.iflytek.pushclient.basic_preset_tags", tags);
		}else
			onTags(context,
					PushConstants.TAGS_OPERATIONS[opt],
					tags,
					errorCode);
	}


	private void handleBind(Context context, Intent intent) {


		String method = intent.getStringExtra("method");	        

		// A state-change broadcast uses the same RECEIVE action but carries only a state code, so
		// it is handled before any bind fields are read.
		if("method_state_changed".equals(method)){
			
			int state = intent.getIntExtra("method_state", 1001);
			onStateChanged(context, state);
			
			return ;
		}

		String did = intent.getStringExtra("did");
		String appId = intent.getStringExtra("appId");
		// A missing error code reads as -1, which counts as a failure both for onBind and for the
		// first-bind marker below.
		int errorCode = intent.getIntExtra("errorCode",-1);

		PushLog.warnDebug("PushReceiver","handleBind | did = " + did 
				+ ", appId = " +  appId + ", errorCode = " + errorCode 
				+ ", method = " + method);

		if ("method_bind".equals(method)){
			//发送预置tags
			sendPresetTags(context, appId);
			
			onBind(context,did, appId, errorCode);
			
			if(0 == errorCode){
				// Recording "success" makes later PushManager.startWork calls send forceBind
				// false.
				PreferenceStore.init(context).putString("com.iflytek.pushclient.1st_bind_after_install","success");
			}
			
		} else if ("method_unbind".equals(method)) {
			onUnBind(context,did, appId, errorCode);
		} else {
			PushLog.warnDebug("PushReceiver","handleBind | no handle");
		}

	}


	private void handleNotificationClick(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String appId = intent.getStringExtra("appId");
		String msgId = intent.getStringExtra("msgId");

		// The message id given to the callback comes from the parsed message, not from the msgId
		// extra; the appId and msgId extras are only logged.
		PushMessage msg = PushMessage.parser(message);

		if(msg == null){
			PushLog.warnDebug("PushReceiver","handelNotificationClick | msg is null!");
			return ;
		}

		PushLog.warnDebug("PushReceiver","handelNotificationClick | msg = " + message 
				+ ", appId = " +  appId + ", msgId = " + msgId 
				+ ",content = " + msg.getContent()
				+ ", extraContent = " + msg.getExtraContent());

		onClickNotification(context, msg.getMsgId(), msg.getTitle(), msg.getContent(), msg.getExtraContent());

	}


}
