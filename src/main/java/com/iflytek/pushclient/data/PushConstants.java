/*
 * Shared constants for the push client: broadcast action names, intent extra keys, the METHOD_*
 * names, tag command codes and error codes. Most action names are built by appending a suffix to
 * PUSH_FRONT. The boot, connectivity and package-removed actions are the platform's own broadcast
 * names instead. The tag command codes also serve as indexes into TAGS_OPERATIONS.
 * NOTIFICATION_TAG and deviceId are mutable statics, so any code that assigns them changes the
 * value every other reader sees.
 */
package com.iflytek.pushclient.data;

public final class PushConstants {
	/**
	 * Prefix for the client's own actions; ACTION_START, for example, is this prefix followed by
	 * .action.START.
	 */
	public static final String PUSH_FRONT = "com.iflytek.pushclient";

	/**
	 * 
	 * 闹钟类型保存的column
	 */
	public static final String ALARM_ALERT = "alarmAlert";

	// 客户端与服务端的通信广播
	public static final String ACTION_METHOD = PUSH_FRONT + ".action.METHOD";
	// 客户端与应用端的通信广播
	public static final String ACTION_MESSAGE = PUSH_FRONT + ".action.MESSAGE";
	// 普通消息
	public static final String ACTION_RECEIVE = PUSH_FRONT + ".action.RECEIVE";

	public static final String ACTION_TAGS = PUSH_FRONT + ".action.TAGS";
	// 开机启动
	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	/**
	 * The three notification actions share the .action.notification. segment after the prefix.
	 */
	public static final String ACTION_NOTIFICATION_SHOW = PUSH_FRONT
			+ ".action.notification.SHOW";
	public static final String ACTION_NOTIFICATION_CLICK = PUSH_FRONT
			+ ".action.notification.CLICK";
	public static final String ACTION_NOTIFICATION_DELETE = PUSH_FRONT
			+ ".action.notification.DELETE";
	/**
	 * A platform broadcast name, so it carries no PUSH_FRONT prefix, like the boot and
	 * package-removed actions.
	 */
	public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ACTION_START = PUSH_FRONT + ".action.START";
	public static final String ACTION_BIND_SYNC = PUSH_FRONT
			+ ".action.BIND_SYNC";
	public static final String ACTION_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

	/**
	 * Plain keys for intent extras with no prefix, so two constants that shared a string would
	 * read and overwrite the same extra.
	 */
	public static final String EXTRA_METHOD = "method";
	public static final String EXTRA_APPID = "appId";
	public static final String EXTRA_PACKAGE_NAME = "pkgName";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_DID = "did";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_CLASS_NAME = "className";
	public static final String EXTRA_MSG_ID = "msgId";
	public static final String EXTRA_MSG_TYPE = "msgType";
	public static final String EXTRA_MSG_CONTENT = "msgContent";
	public static final String EXTRA_NOTIFICATION_BUILDER = "pushNotificationBuilder";
	public static final String EXTRA_NOTIFICATION_BUILDER_ID = "notificationBuilderId";
	public static final String EXTRA_RELOGIN = "relogin";
	public static final String EXTRA_FORCE_BIND = "forceBind";
	public static final String EXTRA_IS_SLIENT_MSG = "isSlientMsg";

	/**
	 * control push service features
	 */
	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_UNBIND = "method_unbind";
	public static final String METHOD_BREAK = "method_break";
	/**
	 * Unlike the other method names, this value has no method_ prefix.
	 */
	public static final String METHOD_SET_NOTIFICATION_BUILDER = "setNotificationBuilder";

	/**
	 * push service state
	 */
	public static final String METHOD_STATE_CHANGED = "method_state_changed";
	public static final String METHOD_STATE = "method_state";

	/**
	 * check push service is running or not
	 */
	public static final String METHOD_CHECK_PUSHSERVICE = "method_check_pushservice";

	/**
	 * heart beat execute
	 */
	public static final String METHOD_HEART_BEAT = "method_heart_beat";

	/**
	 * service to deliver client commands
	 */
	public static final String METHOD_CMD = "method_cmd";
	public static final String METHOD_CMD_NAME = "method_cmd_name";
	public static final String METHOD_TAGS = "method_tags";
	public static final String EXTRA_TAGS_TYPE = "tags_type";
	public static final String EXTRA_TAGS_CMD = "tags_cmd";
	public static final String EXTRA_TAGS_CONTENT = "tags_content";

	/**
	 * Each tag command code is also the index of its name in TAGS_OPERATIONS, e.g. TAGS_CMD_APPEND
	 * = 3 maps to "append".
	 */
	public static final int TAGS_CMD_SET = 1;
	public static final int TAGS_CMD_DEL = 2;
	public static final int TAGS_CMD_APPEND = 3;

	/**
	 * Slot 0 is an empty placeholder so that codes 1 to 3 index directly; a code outside 0 to 3
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	public static final String[] TAGS_OPERATIONS = { "", "set", "del",
			"append" };

	public static final String METHOD_PUSHTIME = "method_pushtime";
	public static final String EXTRA_PUSHTIME_SET = "pushtime_set";
	public static final String EXTRA_MSG_CACHE_NUM = "msg_cache_num";

	public static final String METHOD_PUSHTIME_ALRM = "method_pushtime_alarm";
	
	public static final String METHOD_SLIENT_TIME = "method_slient_time";
	public static final String EXTRA_SLIENT_TIME = "slient_time";

	/**
	 * for message ack
	 */
	public static final String METHOD_MSGACK = "method_msgack";

	/**
	 * error codes
	 */
	public static final int ERROR_SUCCESS = 0;
	/**
	 * NETWORK_ERROR is the base itself, so both equal -9000, while ERROR_SUCCESS is 0.
	 */
	public static final int BASE_ERROR = -9000;
	public static final int NETWORK_ERROR = BASE_ERROR;
	/**
	 * Not final, so it can be reassigned at run time.
	 */
	public static String NOTIFICATION_TAG = "XPushClient_Notification";
	
	public static final String METHOD_ONRESUME = "method_onresume";
	
	public static final String CUSTOMIZED_HEART_RATE = "heart_rate";
	
	// 客户端的设备标识
	public static String deviceId = "";
}
