/*
 * Base packet with an empty header, empty body and zero length, which subclasses override.
 */
package com.iflytek.pushclient.packet;

public class Packet {

    protected final String lineSeparator = "\r\n";

    public Packet() {
    }

    public String getHeader() {
        return "";
    }

    public String getBody() {
        return "";
    }

    protected int getBodyLength() {
        return 0;
    }
}
