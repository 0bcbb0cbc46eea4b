/*
 * Turns received bytes into packets and packets into outgoing text. Incoming bytes are parsed as a
 * PushProto and wrapped in a CommonMsgPacket, with null returned for empty or malformed input;
 * serialize concatenates a packet's header and body.
 */
package com.iflytek.pushclient.packet;

import com.iflytek.pushclient.http.ParsedResponse;
import com.iflytek.pushclient.util.PushLog;

/**
 * 数据报文解析器
 */
public class PacketParser {

    /**
     * 解析Protocol Buffer
     *
     * @param message
     */
    public static Packet parse(byte[] message) {
        // Null or empty input returns null without trying to parse.
        if (message == null || message.length == 0) {
            return null;
        }

        try {
            PushProtos.PushProto pushProto = PushProtos.PushProto.parseFrom(message);
            return new CommonMsgPacket(pushProto);
        } catch (Exception e) {
            PushLog.warnWithThrowable("PacketParser", "parserPacket | error", e);
        }

        return null;
    }

    /**
     * @param httpResponse
     */
    public static Packet parseHttpResponse(ParsedResponse httpResponse) {
        PushLog.warn("PacketParser", "parserPacket");
        // The response body is checked here so parse gets only non-empty bytes.
        if (null == httpResponse || null == httpResponse.getBody() || httpResponse.getBody().length == 0) {
            PushLog.warn("PacketParser", "parserPacket | httpResponse or body is null");
            return null;
        }

        return parse(httpResponse.getBody());
    }

    public static String serialize(Packet packet) {
        StringBuffer sb = new StringBuffer();
        // The header comes first because it carries the Content-Length of the body that follows.
        sb.append(packet.getHeader());
        sb.append(packet.getBody());
        return sb.toString();
    }
}
