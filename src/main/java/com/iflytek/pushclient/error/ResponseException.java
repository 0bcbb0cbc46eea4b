/*
 * Being an HttpException, it lands in catch blocks for HttpException; its status is -1.
 */
package com.iflytek.pushclient.error;

/**
 * A response body that could not be read.
 */
public class ResponseException extends HttpException {

	public ResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
