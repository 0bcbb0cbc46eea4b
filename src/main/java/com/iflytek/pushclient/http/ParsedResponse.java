/*
 * Holds one packet read by HttpResponseParser: either only an ack flag, or a status line, headers
 * and body, of which just the body and the ack flag are exposed.
 */
package com.iflytek.pushclient.http;

import java.util.Map;

public class ParsedResponse {
	private final String TAG = "HttpResponse";
	private String statusLine;
	private Map<String, String> headers;
	private byte[] body;
	private boolean ack;

	public ParsedResponse() {
	}

	public ParsedResponse(String statusLine, Map<String, String> headers,
			byte[] body) {
		this.statusLine = statusLine;
		this.headers = headers;
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}

	public boolean isAck() {
		return ack;
	}

	public void setAck(boolean ack) {
		this.ack = ack;
	}
}
