/*
 * Holds the fixed strings the push client shares: intent action and service names, preference
 * keys, storage paths under the device data directory, notification option keys and a resolver
 * URL. Most keys are built by appending a suffix to PUSH_FRONT, so they share one namespace
 * prefix.
 */
package com.iflytek.pushclient;

import android.os.Environment;

public final class InternalConstant {

    /**
     * Base prefix for the settings keys and action names built below, so changing it renames all
     * of them at once; for example, SETTING_DID becomes PUSH_FRONT + ".did".
     */
    public static final String PUSH_FRONT = "com.iflytek.pushclient";
    public static final String ALARM_ALERT = PUSH_FRONT + ".ALARM_ALERT";
    public static final String SERVICE_NAME = PUSH_FRONT + ".manager.PushService";
    public static final String METHOD = "method";
    public static final String SETTING_DID = PUSH_FRONT + ".did";
    public static final String SETTING_VDID = PUSH_FRONT + ".vdid";
    public static final String SETTING_SID = PUSH_FRONT + ".sid";
    public static final String SETTING_APPID = PUSH_FRONT + ".appId";
    public static final String SETTING_CLIENTS = PUSH_FRONT + ".clients";
    public static final String SETTING_IP = PUSH_FRONT + ".ip";
    public static final String SETTING_PORT = PUSH_FRONT + ".port";
    public static final String SETTING_CUR_PKG = PUSH_FRONT + ".cur_pkg";
    public static final String ACTION_METHOD = PUSH_FRONT + ".action."
            + "METHOD";
    public static final String SETTING_1ST_BIND_AFTER_INSTALL = PUSH_FRONT
            + ".1st_bind_after_install";
    public static final String RECENT_MESSAGES = PUSH_FRONT + ".recent_msgs";

    public static final String SETTING_PUSH_LAST_CREATE_TIME = PUSH_FRONT
            + ".last_push_last_create_time";

    public static final String SETTING_PUSH_RECREATE_COUNT = PUSH_FRONT
            + ".recreate_count";

    public static final String SETTING_BASIC_PRESET_TAGS = PUSH_FRONT
            + ".basic_preset_tags";

    /**
     * Computed once when the class loads, from Environment.getDataDirectory(); for example, a data
     * directory of "/data" gives "/data/data/XPush/", and XPUSH_DB_PATH is built from this value.
     */
    public static final String XPUSH_FILE_DIR = Environment.getDataDirectory().getPath() + "/data/XPush/";
    public static final String XPUSH_DB_PATH = XPUSH_FILE_DIR + "/Database/db_xpush.db";

    /**
     * These notification keys are plain literals without the PUSH_FRONT prefix.
     */
    public static final String STATUS_BAR_ICON = "statusbarIcon";
    public static final String NOTIFICATION_FLAGS = "notificationFlags";
    public static final String NOTIFICATION_DEFAULTS = "notificationDefaults";
    public static final String NOTIFICATION_SOUND = "notificationsound";
    public static final String VIBRATE_PATTERN = "vibratePattern";

    /**
     * 解析httpdns域名地址
     */
    public static final String HTTPDNSSEACH = "http://dns.push-service.example/sip/resolver&srand=";
}
