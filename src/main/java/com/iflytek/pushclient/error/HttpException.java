/*
 * Checked exception carrying the message and, when known, the HTTP status.
 */
package com.iflytek.pushclient.error;

/**
 * An HTTP request that failed: a status code other than 200, or no answer at all.
 */
public class HttpException extends Exception {

	/**
	 * Stays -1 when built from a cause, so -1 marks a failure with no status.
	 */
	private int statusCode = -1;

	public HttpException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
