/*
 * Callback that receives each incoming packet meant for it.
 */
package com.iflytek.pushclient.packet;

/**
 * Handles a packet that arrived from the server.
 */
public interface Request {

	void processPacket(Packet packet);
}
