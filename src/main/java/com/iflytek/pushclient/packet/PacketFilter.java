/*
 * Predicate on incoming packets; true passes the packet on.
 */
package com.iflytek.pushclient.packet;

/**
 * Decides whether a packet is handed to a Request.
 */
public interface PacketFilter {

	boolean accept(Packet packet);
}
