package com.iflytek.pushclient.notification;

/**
 * The default notification style's name: PushManager.setNotificationBuilder(Context,
 * NotificationBuilder) sets it as style 0.
 */
public class NotificationBuilder extends PushNotificationBuilder {
}
