/*
 * Public entry point an app calls to drive the push client. Nearly every call is turned into a
 * broadcast Intent whose "method" extra names the operation, with the app id and package attached;
 * the push service side handles them and answers through PushReceiver. startWork must run first:
 * it starts PushService, stores the app id in the static APPID and in PreferenceStore, and sends
 * the bind broadcast. The tag, push time, silent time and acknowledgement calls all refuse to send
 * while APPID is empty. Validation failures are logged and the call returns quietly, so callers
 * get no error value.
 */
package com.iflytek.pushclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.connection.ReconnectionManager;
import com.iflytek.pushclient.connection2.ClientManager;
import com.iflytek.pushclient.connection2.PushConnectionManager;
import com.iflytek.pushclient.connection2.TagsUtil;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.PushUtility;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.notification.NotificationBuilder;
import com.iflytek.pushclient.notification.PushNotificationBuilder;
import com.iflytek.sunflower.FlowerCollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {

	/**
	 * Process-wide app id set only by startWork. It starts empty and is not reloaded from
	 * PreferenceStore, so after a process restart every APPID-gated call is a no-op until
	 * startWork runs again.
	 */
	public static String APPID = "";

	//启动推送服务并发送绑定广播
	@SuppressLint("InlinedApi")
	public static final void startWork(Context context, String appId){

		if(context == null || TextUtils.isEmpty(appId) ){
			PushLog.error("PushManager","appId | context is null" );
			return;
		}

		APPID = appId;

		// Empty until PushReceiver.handleBind stores "success" under this key after a bind with
		// errorCode 0, so forceBind is true on every startWork until the first successful bind.
		String first_bind_after_install="";
		boolean isFirstBindAfterInstall=false;
		
		

		// PreferenceStore may not be initialised yet in a fresh process, so init(context) is used
		// as the fallback to obtain the store.
		if(PreferenceStore.getInstance()!=null){
			 first_bind_after_install = PreferenceStore.getInstance().getString("com.iflytek.pushclient.1st_bind_after_install", "");
		}else{
			first_bind_after_install = PreferenceStore.init(context).getString("com.iflytek.pushclient.1st_bind_after_install", "");
		}
		
		if (TextUtils.isEmpty(first_bind_after_install)){
			isFirstBindAfterInstall = true;
		}

		try {

			// The service is started before the bind broadcast so something is running to receive
			// it; a start failure is only logged inside startPushService and the broadcast still
			// goes out.
			startPushService(context);

			Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
			intent.putExtra("method", "method_bind");
			intent.putExtra("appId", appId);
			intent.putExtra("forceBind", isFirstBindAfterInstall);
			intent.putExtra("pkgName", context.getPackageName());
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

			// Saving first means a changed app id has already dropped the old client record before
			// the bind for the new id is sent.
			saveAppId(context, appId);
			context.sendBroadcast(intent);
			
			PushLog.warn("PushManager", "startWork && sendBroadCast done");
		} catch (Exception ex) {
			PushLog.errorWithThrowable("PushManager", "startWork", ex);
		}

	}

	/*
	 * 获取appId后启动推送服务
	 * @param context 
	 * 上下文
	 */
	public final static void startWork(Context context){

		if(context == null ){
			PushLog.error("PushManager", "startWork | context is null");
			return;
		}

		// If the app key cannot be read, the empty value still lands in APPID and the two-argument
		// overload then logs and returns without binding.
		String appId = PushUtility.getAppKey(context);

		APPID = appId;

		startWork(context, appId);
	}

	/**
	 * start push service
	 */
	private static void startPushService(Context context) {
		try {
			PushLog.warnDebug("PushManager", "startPushService");
			Intent intent = new Intent();
			intent.setClass(context, PushService.class);
			context.startService(intent);
		} catch (Exception e) {
			PushLog.errorWithThrowable("PushManager", "startPushService error",e);
		}
	}

	/**
	 *保存 App id
	 */
	private static void saveAppId(Context context, String appId) {
		// Same lazy-initialisation fallback as startWork.
		PreferenceStore preferenceStore = PreferenceStore.getInstance();
		if(preferenceStore == null){
			preferenceStore = PreferenceStore.init(context);
		}

		String lastAppId = preferenceStore.getString("appId", "");
		// Only a change of app id rewrites the stored value and removes the client kept under the
		// previous id, so repeated startWork calls with the same id leave ClientManager untouched.
		if(!StringUtils.isEqual(lastAppId, appId)){
			preferenceStore.putString("appId", appId);
			ClientManager.getInstance(context).deleteClient(lastAppId);
		}
	}

	/*
	 * 解除客户端与PushService 绑定的关联关系
	 * 
	 */
	public final static void stopWork(Context context){

		if(context == null ){
			PushLog.error("PushManager", "startWork | context is null");
			return;
		}

		PushLog.warnDebug("PushManager", "stopWork");

		/**
		 * 发送广播
		 */
		try {
			// Unbind carries only the package name, not the app id, and does not clear APPID or
			// any stored preference.
			Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
			intent.putExtra("method", "method_unbind");
			intent.putExtra("pkgName", context.getPackageName());
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			PushLog.errorWithThrowable("PushManager", "stopWork", ex);
		}

	}



	/*
	 *描述：获取消息开关状态
	 *
	 *返回：true-开    false-关
	 *
	 */
	public static boolean isPushEnabled(Context context){
		return PushUtility.isPushEnabled(context);
	}


	public static void setNoDisturbMode(Context context,int fromHour,int fromMinute,int tohour,int toMinute){
		// Hours and minutes are zero-padded into "HH:mm" strings, e.g. (22, 5, 7, 0) gives "22:05"
		// to "07:00"; this then passes through setSlientTime, so it needs APPID and a valid
		// SlientTimeSet.
		setSlientTime(context, new SlientTimeSet(String.format("%02d:%02d", fromHour, fromMinute),
				String.format("%02d:%02d", tohour, toMinute)));
	}

	public static void setNotificationBuilder(Context context,NotificationBuilder builder){
		// Delegates with builder id 0, the same id setDefaultNotificationBuilder uses.
		setNotificationBuilder(context, 0, builder);
	}

	/*
	 *描述：获取SDK版本号
	 *
	 */
	public static String getVersion(Context context){

		// Reuses an existing ConfigManager and creates one only when none exists yet.
		ConfigManager configManager = ConfigManager.peekInstance();
		if(configManager == null){
			configManager = ConfigManager.getInstance(context);
		}

		String version = "";
		// Returns the empty string when the config or its client params are missing, never null
		// from this path.
		if(configManager.getConfig()!=null && configManager.getConfig().getClientParams()!=null){
			version = configManager.getConfig().getClientParams().getVersion();
		}

		return version;
	}


	public static void setDefaultNotificationBuilder(Context context,PushNotificationBuilder pushNotificationBuilder){
		setNotificationBuilder(context,0,pushNotificationBuilder);
	}

	/**
	 * 设置状态栏通知样式
	 * @param context
	 * @param builderId 样式id
	 * @param pushNotificationBuilder 自定义样式
	 */
	public static void setNotificationBuilder(Context context,int builderId,PushNotificationBuilder pushNotificationBuilder){

		if(context == null || pushNotificationBuilder == null ){
			return;
		}

		try {

			// Unlike the METHOD broadcasts, this one uses the BIND_SYNC action and is limited by
			// setPackage to this app's own package.
			Intent intent = new Intent("com.iflytek.pushclient.action.BIND_SYNC");
			intent.putExtra("method", "setNotificationBuilder");
			intent.putExtra("pushNotificationBuilder", pushNotificationBuilder);
			intent.putExtra("pkgName", context.getPackageName());
			intent.putExtra("notificationBuilderId", builderId);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			PushLog.errorWithThrowable("PushManager", "stopWork", ex);
		}

	}

	/*
	 * 通知统计模块并发送onResume广播
	 * 
	 */
	public static void onResume(Context context){

		PushLog.warnDebug("PushManager", "handleOnResume");

		FlowerCollector.onResume(context);

		try {
			// This broadcast carries only the method name, with no app id, package name or
			// stopped-packages flag.
			Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
			intent.putExtra("method", "method_onresume");
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			PushLog.errorWithThrowable("PushManager", "startWork", ex);
		}

	}

	/*
	 * 通知统计模块onPause
	 */
	public static void onPause(Context context){
		FlowerCollector.onPause(context);
	}



	/**
	 *描述：设置tag标签
	 *参数 tag
	 */
	public static void setTags(Context context, String tag){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}

		if(TextUtils.isEmpty(tag)){
			PushLog.warn("PushManager", "tag must not be empty");
			return;
		}

		// Tags are checked against TagsUtil.TAG_REGEX here, so a malformed tag never reaches the
		// service.
		if(!tag.matches(TagsUtil.TAG_REGEX)){
			PushLog.warn("PushManager", "tag format illegal");
			return;
		}

		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}

		try{
			sendTagsCommand(context, APPID, PushConstants.TAGS_CMD_SET, tag, TagsUtil.TagType.USER_DEFINED);
		}catch(Exception e){
			PushLog.errorWithThrowable("PushManager", "setTags", e);
		}

	}


	/**
	 *描述：删除所有tag标签
	 */
	public static void delAllTags(Context context){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}

		PushLog.warnWithCaller("PushManager","");

		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}

		try{
			// Clearing is done as a replace (TAGS_CMD_SET) of the user-defined tags with empty
			// content rather than as a delete command.
			sendTagsCommand(context, APPID, PushConstants.TAGS_CMD_SET, "", TagsUtil.TagType.USER_DEFINED);
		}catch(Exception e){
			PushLog.errorWithThrowable("PushManager", "setTags", e);
		}
	}



	/**
	 * All tag changes share this one broadcast shape; tags_type is sent as the enum's name so the
	 * result broadcast can be read back with TagType.valueOf in PushReceiver.handleTags.
	 */
	private static void sendTagsCommand(Context context , String appId , int tags_cmd, String tags_content, TagsUtil.TagType tags_type){
		Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
		intent.putExtra("method", "method_tags");
		intent.putExtra("tags_cmd", tags_cmd);//1为覆盖,2为删除,3为追加
		intent.putExtra("tags_content",tags_content);
		intent.putExtra("tags_type",tags_type.name());
		intent.putExtra("appId", appId);
		intent.putExtra("pkgName", context.getPackageName());
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}

	/**
	 * 在现有标签基础上增加一个标签，已存在同名标签则被忽略
	 * @param context
	 * @param tag
	 */
	public static void appendTags(Context context,String tag){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}

		if(TextUtils.isEmpty(tag)){
			PushLog.warn("PushManager", "tag must not be empty");
			return;
		}

		if(!tag.matches(TagsUtil.TAG_REGEX)){
			PushLog.warn("PushManager", "tag format illegal");
			return;
		}

		PushLog.warnWithCaller("PushManager","");

		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}
		try{
			sendTagsCommand(context, APPID, PushConstants.TAGS_CMD_APPEND, tag, TagsUtil.TagType.USER_DEFINED);
		}catch(Exception e){
			PushLog.errorWithThrowable("PushManager", "appendTags", e);
		}
	}

	/**
	 * 删除指定标签，标签不存在时忽略
	 * @param context
	 * @param tag
	 */
	public static void delTags(Context context,String tag){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}

		if(TextUtils.isEmpty(tag)){
			PushLog.warn("PushManager", "tag must not be empty");
			return;
		}

		if(!tag.matches(TagsUtil.TAG_REGEX)){
			PushLog.warn("PushManager", "tag format illegal");
			return;
		}

		PushLog.warnWithCaller("PushManager","");

		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}


		try{
			sendTagsCommand(context, APPID, PushConstants.TAGS_CMD_DEL, tag, TagsUtil.TagType.USER_DEFINED);
		}catch(Exception e){
			PushLog.errorWithThrowable("PushManager", "delTags", e);
		}
	}


	/**
	 * PushReceiver stores the preset tags last accepted by the service under basic_preset_tags.
	 * When that stored copy equals the current preset JSON, only the new key is sent; otherwise
	 * the full preset set plus this key is sent. For example, with no change stored it sends
	 * {"gameServer":"s1"}, while after a preset change it sends all preset keys plus "gameServer".
	 */
	private static void sendPresetTag(Context ctx,String tag,String value){
		JSONObject presetJSON = TagsUtil.getPresetTags(ctx);
		String presetLocal = PreferenceStore.init(ctx).
				getString("com.iflytek.pushclient.basic_preset_tags", "");
		// presetLocal is never null here because getString is given an empty default.
		if (presetLocal.equals(presetJSON.toString())) {
			presetJSON = new JSONObject();
		}
		if(TextUtils.isEmpty(APPID)){
			return;
		}

		try {
			presetJSON.putOpt(tag, value);
			sendTagsCommand(ctx, APPID, PushConstants.TAGS_CMD_SET, presetJSON.toString(), TagsUtil.TagType.PRESET);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setInstallChannel(Context context,String installChannel){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}

		if(TextUtils.isEmpty(installChannel)){
			// An empty or null value is sent as an empty string under the key instead of being
			// rejected; a non-empty one must be 1 to 40 characters matching the pattern.
			installChannel = "";
		}else{
			if(!installChannel.matches("[a-zA-Z0-9_\u4e00-\u9fa5]{1,40}")){
				PushLog.warn("PushManager", "tag format illegal");
				return;
			}
		}

		PushLog.warnWithCaller("PushManager","");
		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}

		sendPresetTag(context,"installChannel",installChannel);

	}

	public static void setGameServer(Context context,String gameServer){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}

		if(TextUtils.isEmpty(gameServer)){
			// Same rule as setInstallChannel: empty becomes "", otherwise 1 to 40 characters
			// matching the pattern.
			gameServer = "";
		}else{
			if(!gameServer.matches("[a-zA-Z0-9_\u4e00-\u9fa5]{1,40}")){
				PushLog.warn("PushManager", "tag format illegal");
				return;
			}
		}

		PushLog.warnWithCaller("PushManager","");
		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}

		sendPresetTag(context,"gameServer",gameServer);

	}

	private static void sendPushTime(Context context , String appId , String pushtime_set, int msg_cache_num){
		Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
		intent.putExtra("method", "method_pushtime");
		intent.putExtra("pushtime_set", pushtime_set);
		intent.putExtra("msg_cache_num",msg_cache_num);
		intent.putExtra("appId", appId);
		intent.putExtra("pkgName", context.getPackageName());
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}

	private static void sendSlientTime(Context context , String appId , String slient_time){
		Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
		intent.putExtra("method", "method_slient_time");
		intent.putExtra("slient_time", slient_time);
		intent.putExtra("appId", appId);
		intent.putExtra("pkgName", context.getPackageName());
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}

	/**
	 * 自定义推送时间
	 * @param context
	 * @param pushTimeSets 一周的推送时间设置
	 * @param cachedMsgSize 推送时段外，需要缓存的消息个数，不能小于-1
	 */
	public static void setPushTime(Context context, List<PushTimeSet> pushTimeSets, int cachedMsgSize){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}
		// -1 is the smallest count accepted; any lower value is rejected before anything is sent.
		if(cachedMsgSize < -1){
			PushLog.warn("PushManager", "cachedMsgNum is invalid");
			return;
		}
		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}

		PushLog.warnWithCaller("PushManager","");
		JSONArray pushTimeArray = new JSONArray();
		// A null or empty list still sends an empty JSON array "[]".
		if(null != pushTimeSets && 0 != pushTimeSets.size()){
			//过滤相同的day，取第一次有效
			ArrayList<Integer> dayList = new ArrayList<Integer>();
			for(PushTimeSet pushTimeSet : pushTimeSets){
				// Only the first valid entry per day is kept, so entries for day 1 given as (1,
				// "08:00", "12:00") then (1, "14:00", "18:00") send only the first. A single
				// invalid entry aborts the whole call, and nothing is sent.
				if(pushTimeSet.isValid()){
					if(!dayList.contains(pushTimeSet.getDay())){
						pushTimeArray.put(pushTimeSet.toJson());
						dayList.add(pushTimeSet.getDay());
					}
				}else{
					PushLog.warn("PushManager", "invalid push time " + pushTimeSet.toJson().toString());
					return;
				}
			}
		}
		sendPushTime(context, APPID, pushTimeArray.toString(), cachedMsgSize);
	}

	/**
	 * 设置静默时间
	 * @param context
	 * @param slientTimeSet
	 */
	public static void setSlientTime(Context context, SlientTimeSet slientTimeSet){
		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return;
		}

		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is null");
			return;
		}

		// A null set is allowed and is sent as an empty JSON object; only a non-null set that
		// fails isValid is rejected.
		if(null != slientTimeSet && !slientTimeSet.isValid()){
			PushLog.warn("PushManager", "invalid slient time " + slientTimeSet.toJson().toString());
			return;
		}

		PushLog.warnWithCaller("PushManager","");
		JSONObject value = new JSONObject();
		if(null != slientTimeSet){
			value = slientTimeSet.toJson();
		}
		sendSlientTime(context, APPID, value.toString());
	}


	/**
	 * 获取推送Did
	 * 
	 * @param context
	 * @return did
	 */

	public static String getDid(Context context) {

		if(null == context){
			PushLog.warn("PushManager", "context is null");
			return null;
		}

		// Returns null when PreferenceStore has not been initialised in this process; this method
		// does not initialise it.
		if (PreferenceStore.getInstance() != null) {

			String didKey = "";

			// The key depends on whether setDeviceId has stored a non-empty device id: "vdid" in
			// that case, otherwise "did".
			if(null !=PushConstants.deviceId&& !TextUtils.isEmpty(PushConstants.deviceId)){

				didKey="com.iflytek.pushclient.vdid";

			}else {
				didKey="com.iflytek.pushclient.did";
			}

			String did = PreferenceStore.getInstance().getString(didKey);
			
			return did;
		} else{
			return null;
		}	
	}

	/**
	 * 发送消息到达确认
	 * 
	 * @param context ,msgId,msgType
	 * 
	 */

	public static void sendAcknowledgement(Context context ,String msgId,String msgType){

		if(context == null){
			PushLog.warn("PushManager", "context is null");
			return ;
		}

		// msgId, APPID and msgType must all be non-empty, so an acknowledgement can only be sent
		// after startWork in this process.
		if(TextUtils.isEmpty(msgId)){
			PushLog.warn("PushManager", "msgId is empty");
			return;
		}

		if(TextUtils.isEmpty(APPID)){
			PushLog.warn("PushManager", "appId is empty");
			return;
		}

		if(TextUtils.isEmpty(msgType)){
			PushLog.warn("PushManager", "msgType is empty");
			return;
		}

		PushLog.warnWithCaller("PushManager","");

		try {

			Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
			intent.putExtra("method", "method_msgack");
			intent.putExtra("appId", APPID);
			intent.putExtra("msgId", msgId);
			intent.putExtra("msgType", msgType);
			intent.putExtra("pkgName", context.getPackageName());
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			PushLog.errorWithThrowable("PushManager", "stopWork", ex);
		}

	}
	
	
	/**
	 * 定时提醒间隔设置
	 * 
	 * @param interval
	 */
	
	private static void setHeartRateInterval(int interval){
		
		// Writes a static field of ReconnectionManager directly; nothing here checks the value's
		// range.
		ReconnectionManager.baseIntervalSeconds = interval;
	}
	

	/**
	 * 支持心跳由外部应用设置
	 * 
	 * @param rate
	 * @param remaindInterval
	 * @param context
	 */

	public static void setHeartRate(int rate,int remaindInterval,Context context){
		
		// remaindInterval is always applied, even when it is 0 or negative; the heartbeat rate is
		// passed on only when it is positive.
		setHeartRateInterval(remaindInterval);
		
		if(rate > 0){
			PushConnectionManager.getInstance(context).setHeartbeatInterval(rate);
		}
	}
	
	
	/**
	 * 设置debug是否开启
	 * 
	 * @param enabled
	 */

	public static void setDebugEnable(boolean enabled) {

		PushLog.setEnabled(enabled);
	}
	/*
	 * 发送break广播
	 * 
	 */
	public final static void breakDown(Context context){

		if(context == null ){
			PushLog.error("PushManager", "breakDown | context is null");
			return;
		}

		PushLog.warnDebug("PushManager", "breakDown");

		/**
		 * 发送广播
		 */
		try {
			Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
			intent.putExtra("method", "method_break");
			intent.putExtra("pkgName", context.getPackageName());
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			PushLog.errorWithThrowable("PushManager", "stopWork", ex);
		}

	}
	
	public static void setDeviceId(String deviceId) {
	   
		// Read by getDid to choose between the "vdid" and "did" keys; passing null or "" switches
		// it back to "did".
		PushConstants.deviceId = deviceId;
	  
	}
	
	/**
	 * 清除缓存与用户信息
	 * 
	 * @param context
	 */
	public static void cleanCaches(Context context){

		try{
			PreferenceStore preferenceStore = PreferenceStore.getInstance();
			if(preferenceStore == null){
				preferenceStore = PreferenceStore.init(context);
			}

			// These four keys are reset to empty strings. The first-bind marker is left as it is,
			// so the next startWork still sends forceBind false, and the static APPID keeps its
			// value. Any exception is logged and swallowed.
			preferenceStore.putString("com.iflytek.pushclient.did", "");
			preferenceStore.putString("com.iflytek.pushclient.sid", "");
			preferenceStore.putString("appId", "");
			preferenceStore.putString("com.iflytek.pushclient.clients", "");
			
			PushLog.warnDebug("PushManager", "cleanCaches successed");
		}catch(Exception e){
			PushLog.error("PushManager", "cleanCaches failed");
		}
	}
}
