/*
 * Handles matched packets; equals is redeclared because interceptors are compared by id.
 */
package com.iflytek.pushclient.packet;

/**
 * Identifies the packets a writer interceptor handles; equal ids are the same interceptor.
 */
public interface PacketId {

	void handlePacket(Packet packet);

	boolean equals(Object object);
}
