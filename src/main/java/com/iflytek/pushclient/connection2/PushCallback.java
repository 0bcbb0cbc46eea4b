package com.iflytek.pushclient.connection2;

import com.iflytek.pushclient.core.packet.proto.PushPayload;

/**
 * Events for app bind, unbind, incoming payloads and connection state changes.
 */
public interface PushCallback {
	/**
	 * 绑定回调
	 * @param pkg 客户端包名
	 * @param id 客户端注册的id
	 */
	void onAppBind(String pkg, String appId, String id, int errorCode);
	
	/**
	 * 解绑回调
	 * @param pkg 客户端包名
	 */
	void onAppUnBind(String pkg, String appId, int errorCode);
	
	/**
	 * 收到通知信息回调
	 * @param payload 通知内容
	 */
	void onPushPayload(PushPayload payload);
	
	/**
	 * 状态变化回调
	 * @param state 状态
	 * @param serverAddress 推送服务地址
	 */
	void onStateChanged(int state, String serverAddress, Exception error);
}
