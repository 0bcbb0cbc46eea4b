/*
 * Owns a single PushConnection to the push server and fans its events out to registered
 * PushCallback listeners. connect starts a background ConnectTask that resolves the server address
 * and then either reconnects the existing connection or, once a did has been set, builds a new one
 * wired to a packet filter, packet listener and lifecycle callback. Incoming payloads go to every
 * listener's onPushPayload. An opened connection is reported as status 0 and an error, failed
 * reconnect or close as -1. handleHeartbeat sends heartbeats and, after more than five reconnects,
 * drops the connection and refreshes the address.
 */
package com.iflytek.pushclient.connection2;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.connection.AddressResolver;
import com.iflytek.pushclient.connection.ConnectionListener;
import com.iflytek.pushclient.connection.PushConnection;
import com.iflytek.pushclient.error.ErrorInfo;
import com.iflytek.pushclient.error.PushException;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.packet.CommonMsgPacket;
import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.Request;
import com.iflytek.pushclient.core.packet.proto.PushPayload;
import com.iflytek.pushclient.util.PushLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接管理类
 * 
 */
class ConnectManager {

	private final String tag = "ConnectManager";
	private final int timeout = 3000;

	private Context context;
	private PushConnection connection;
	private Thread connectThread;
	private AddressResolver addressProvider;
	private final int maxReconnect = 5;
	private int heartbeatInterval;
	private CopyOnWriteArrayList<PushCallback> listeners;

	public ConnectManager(Context context, String url) {
		this.context = context;
		addressProvider = new AddressResolver(url);
		listeners = new CopyOnWriteArrayList<PushCallback>();
	}

	/**
	 * Needed before the first connection can be built; ConnectTask returns early while it is
	 * empty.
	 */
	private String did;

	public void setDid(String did) {
		this.did = did;
		if (connection != null) {
			// Changes an open connection's token in place without reconnecting.
			connection.updateToken(did);
		}
	}

	// 定义建立连接的线程
	public synchronized int connect() {

		// At most one connect thread runs at once; a second call while it is alive does nothing
		// and still returns 0.
		if (connectThread != null && connectThread.isAlive()) {
			PushLog.warn(tag, "connect | connectThread is running");
			return 0;
		}
		connectThread = new Thread(new ConnectTask(context));
		connectThread.setName("ConnectManager_ConnectThread");
		connectThread.start();
		return 0;
	}

	public void disconnect() {
		if (connection != null) {
			PushLog.warn(tag, "disconnect done");
			connection.disconnect();
			connection = null;
		}
	}

	public boolean isConnected() {
		return connection == null ? false : connection.isConnected();
	}

	private void setConnection(PushConnection connection) {
		this.connection = connection;
	}

	// 连接push服务端的过程
	private class ConnectTask implements Runnable {

		private Context context = null;

		public ConnectTask(Context context) {
			super();
			this.context = context;
		}

		public void run() {
			PushLog.warnDebug(tag, "ConnectTask.run()...");

			String ip = addressProvider.getIp();
			PushLog.warn(tag, "ConnectTask.run |  payloadManager.requestAddress");
			// The address is fetched again on every run, so the value read above is replaced
			// before use.
			addressProvider.fetchAddress(context);

			ip = addressProvider.getIp();
			
			System.out.println("ip=" + ip);
			if (TextUtils.isEmpty(ip)) {
				PushLog.warnTrace(tag, "ip");
				return;
			}

			int port = addressProvider.getPort();

			if (!isConnected()) {
				try {
					// An existing connection that is not connected is reconnected rather than
					// replaced, so the did and address it already holds stay in use.
					if (connection != null) {
						connection.reconnect();
						return;
					}

					if (TextUtils.isEmpty(did)) {
						PushLog.warn(tag, "ConnectTask.run "
								+ "| did is empty, return");
						return;
					}

					PushConnection conn = new PushConnection(ip, port, did);
					conn.reconnect();
					conn.sendRequest(packetListener, packetFilter);
					conn.addListener(connectionCallback);
					conn.setHeartbeatInterval(heartbeatInterval);
					// Stored only after reconnect and setup have finished without a PushException,
					// so a failed first attempt leaves connection null.
					setConnection(conn);

					PushLog.warnDebug(tag, "ConnectTask.run " + "| push connected successfully");
				} catch (PushException e) {
					PushLog.errorWithThrowable(tag, "ConnectTask.run "
							+ "| push connection failed", e);

					LogCollector.logError(ConnectManager.this.context, 1001, e.getMessage(), ip
							+ ":" + port, System.currentTimeMillis());

					if (e.getCode() == null) {
						return;
					}

					// On a cancel-type error the shorter address fetch is tried first, and the
					// full fetch runs only if it returns a negative code.
					if (e.getCode().getType() == ErrorInfo.ErrorType.CANCEL) {
						PushLog.warn(
								tag,
								"ConnectTask.run | error type is "
										+ "cancel, re get socket address");
						int retCode = addressProvider.fetchMinAddress(ConnectManager.this.context);
						if (retCode < 0) {
							// 重新获取地址
							addressProvider.fetchAddress(ConnectManager.this.context);
						}
					}
					return;
				}
			} else {
				PushLog.warnDebug(tag, "ConnectTask.run | push connected already");
			}

		}
	}

	// 处理心跳包，根据状态决定是否request地址
	public void handleHeartbeat() {
		// With no connection a heartbeat only logs; a new connection comes only from connect().
		if (connection == null) {
			PushLog.warn(tag, "handleHeartbeat | connection = null, create connection");
		} else {
			if (connection != null) {
				if (connection.isConnected()) {
					PushLog.warn(tag, "handleHeartbeat | it's "
							+ "connected, send heartbeat message");
					connection.sendHeartbeat();
				} else {
					if (reachedMaxReconnect()) {
						PushLog.warn(tag, "handleHeartbeat | it's reached max rconn count");

						// Sets connection to null, so the next connect() builds a fresh connection
						// with the refreshed address instead of reconnecting the old one.
						disconnect();
						int retCode = addressProvider.fetchMinAddress(context);
						if (retCode < 0) {
							// 重新获取地址
							addressProvider.fetchAddress(context);
						}
					}
					else
					{
						PushLog.warn(tag, "handleHeartbeat | it's connected, send heartbeat message");
						// Below the reconnect limit a heartbeat is still sent on a connection that
						// is not connected.
						connection.sendHeartbeat();
					}
				}
			}
		}
	}

	// 用于接收连接push server的返回消息
	public void addListener(PushCallback l) {
		if (l == null) {
			return;
		}
		
		// Duplicates are judged by equals, so registering the same callback twice adds it once.
		if(!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	private PacketFilter packetFilter = new PacketFilter() {
		@Override
		public boolean accept(Packet packet) {
			// Only CommonMsgPacket passes, and the cast in processPacket relies on this filter
			// being registered alongside it.
			if ((packet != null) && (packet instanceof CommonMsgPacket)) {
				return true;
			}
			return false;
		}
	};

	private Request packetListener = new Request() {
		private final String tag = "NotificationPacketListener";

		public void processPacket(Packet packet) {
			PushLog.warn(tag, "processPacket");
			CommonMsgPacket msgPacket = (CommonMsgPacket) packet;
			PushPayload payload = msgPacket.getMessage().getPayload();
			dispatchArrived(payload);
		}
	};

	private void dispatchArrived(PushPayload message) {
		// Null payloads are dropped before any listener sees them.
		if (message == null) {
			return;
		}
		
		if(listeners == null || listeners.isEmpty()) {
			return;
		}
		
		// CopyOnWriteArrayList lets listeners be added while this loop runs; the loop walks the
		// list as it was when it began.
		for(PushCallback listener : listeners) {
			listener.onPushPayload(message);
		}
	}
    

	private void notifyDisconnected() {
		if(listeners == null || listeners.isEmpty()) {
			return;
		}
		
		for(PushCallback listener : listeners) {
			listener.onStateChanged(-1, connection.getServerAddress(), null);
		}
	}
	
	private void notifyConnectFailed(Exception e) {
		if(listeners == null || listeners.isEmpty()) {
			return;
		}
		
		for(PushCallback l : listeners) {
			l.onStateChanged(-1, connection.getServerAddress(), e);
		}
	}

	private void notifyConnected(Exception e) {
		if(listeners == null || listeners.isEmpty()) {
			return;
		}
		
		for(PushCallback l : listeners) {
			l.onStateChanged(0, connection.getServerAddress(), null);
		}
	}
	
	private void notifyClosed(Exception e) {
		if(listeners == null || listeners.isEmpty()) {
			return;
		}
		
		for(PushCallback l : listeners) {
			l.onStateChanged(-1, connection.getServerAddress(), e);
		}
	}
	
	private ConnectionListener connectionCallback = new ConnectionListener() {

		@Override
		public void onReconnectScheduled(int remainingSeconds) {
			
		}

		@Override
		public void onOpened() {
			// Status 0 here is what AckManager takes as the signal to restart its ack numbering.
			notifyConnected(null);
		}

		@Override
		public void onError(Exception e) {
			notifyConnectFailed(e);
		}

		@Override
		public void onReconnectFailed(Exception e) {
			notifyClosed(e);
		}

		@Override
		public void onClosed() {
			notifyDisconnected();
		}
		
	};

	public void setHeartbeatInterval(int interval) {
		// Saved so a connection built later by ConnectTask gets the same interval, and applied at
		// once to any current one.
		heartbeatInterval = interval;
		if (connection != null) {
			connection.setHeartbeatInterval(interval);
		}
	}

	private boolean reachedMaxReconnect() {
		int count = connection == null ? 0 : connection.getReconnectCount();
		// Strictly greater, so the limit is reached on the sixth reconnect: 5 gives false, 6 gives
		// true.
		return count > maxReconnect;
	}

	public void sendAck(long ackid) {
		// Without a connection the ack is dropped and not queued.
		if (connection == null) {
			PushLog.warnDebug(tag, "setAckMsg | conection is null");
			return;
		}
		
		connection.sendAck(ackid);
	}
}
