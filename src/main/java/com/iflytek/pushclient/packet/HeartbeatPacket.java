/*
 * A CommonMsgPacket holding a PushProto message whose only field set is its HEARTBEAT type.
 */
package com.iflytek.pushclient.packet;

/**
 * 心跳包，服务端以单字节"A"应答
 */
public class HeartbeatPacket extends CommonMsgPacket {

	public HeartbeatPacket() {
		PushProtos.PushProto.Builder builder = PushProtos.PushProto.newBuilder();
		builder.setType(PushProtos.PushProto.Type.HEARTBEAT);
		setMessage(builder.build());
	}
}
