/*
 * Wraps a PushProto protobuf message in an HTTP-style POST frame whose header names the protocol
 * and gives the serialized size, with the protobuf bytes as the body. The nested LoginPacket and
 * PushAckPacket build the two outgoing message kinds by setting the message in their constructors.
 */
package com.iflytek.pushclient.packet;

public class CommonMsgPacket extends Packet {

    protected PushProtos.PushProto message;
    
    public CommonMsgPacket() {
        
    }

    public CommonMsgPacket(PushProtos.PushProto message) {
        this.message = message;
    }

    @Override
    public String getHeader() {
        StringBuffer header = new StringBuffer();
        header.append("POST / HTTP/1.1\r\n");
        header.append("X-Proto: CommonMsg\r\n");
        // The length counts protobuf bytes, which equals the body's character count under the
        // one-byte-per-char encoding used in getBody.
        header.append("Content-Length: " + getBodyLength() + "\r\n");
        header.append("\r\n");
        
        return header.toString();
    }

    @Override
    public String getBody() {
        if (message == null) {
            return "";
        }
        // ISO-8859-1 maps each protobuf byte to one char, so PacketWriter writes the same bytes back.
        return new String(message.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Override
    protected int getBodyLength() {
        // The message is serialized again here, and a null message gives 0 to match the empty
        // body.
        return (message == null) ? 0 : message.toByteArray().length;
    }

    /**
     * @return the message
     */
    public PushProtos.PushProto getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(final PushProtos.PushProto message) {
        this.message = message;
    }
    
    /**
     * 登陆包
     */
    public static class LoginPacket extends CommonMsgPacket {
        public LoginPacket(final String token) {
            PushProtos.PushProto.Builder builder = PushProtos.PushProto.newBuilder();
            builder.setToken(token);
            // A login carries only the token and its type.
            builder.setType(PushProtos.PushProto.Type.LOGIN);
            setMessage(builder.build());
        }
    }
    
    /**
     * 消息ACK报文
     */
    public static class PushAckPacket extends CommonMsgPacket {

        public PushAckPacket(long msgId) {
            PushProtos.PushProto.Builder builder = PushProtos.PushProto.newBuilder();
            PushProtos.AckProto.Builder ackBuilder = PushProtos.AckProto.newBuilder();
            // The id of the received message being acknowledged.
            ackBuilder.setMsgId(msgId);
            builder.setAck(ackBuilder);
            builder.setType(PushProtos.PushProto.Type.PUSHACK);
            setMessage(builder.build());
        }
    }
}
