/*
 * Turns each push payload delivered by ConnectManager into an acknowledgement with a sequence
 * number, and restarts that sequence whenever a connection opens. The counter is shared between
 * the payload and state callbacks, and the bind callbacks do nothing.
 */
package com.iflytek.pushclient.connection2;

import android.content.Context;

import com.iflytek.pushclient.core.packet.proto.PushPayload;
import com.iflytek.pushclient.util.PushLog;

import java.util.concurrent.atomic.AtomicLong;

public class AckManager implements PushCallback {
	private final String tag = "AckManager";
	private Context context;
	private ConnectManager connectManager;

	private AtomicLong syncId;

	public AckManager(Context context, ConnectManager connectManager) {
		this.context = context;
		this.connectManager = connectManager;
		this.syncId = new AtomicLong(0);
	}

	@Override
	public void onAppBind(String pkgName, String appId, String did, int errCode) {
	}

	@Override
	public void onAppUnBind(String pkgName, String appId, int errCode) {

	}

	@Override
	public void onPushPayload(PushPayload message) {
		// getAndIncrement returns the old value, so adding 1 gives the new one: right after a
		// reset the first payload is acked as 1, the second as 2.
		long curId = syncId.getAndIncrement();
		curId += 1;
		PushLog.warn(tag, "onArrived | ancrement syncId = "+ curId);
		sendAck(curId);
	}

	@Override
	public void onStateChanged(int status, String serverAddress, Exception e) {
		// Status 0 is what ConnectManager reports when a connection opens, so each new
		// connection's acks start again at 1.
		if (status == 0) {
			PushLog.warn(tag, "onConnectStatusChanged | it' connected, reset syncId");
			syncId.set(0);
		}
	}

	private void sendAck(long id) {
		if (connectManager == null) {
			return;
		}

		connectManager.sendAck(id);
	}
}
