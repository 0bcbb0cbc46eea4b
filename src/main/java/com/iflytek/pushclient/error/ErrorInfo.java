/*
 * Pairs an ErrorCode with its message; each code fixes its ErrorType when declared, so
 * UNKNOWN_HOST always reports CANCEL and CONNECTION_ERROR always reports WAIT.
 */
package com.iflytek.pushclient.error;

/**
 * A push error: its code and text. The code's type tells whether the address is worth
 * giving up (CANCEL) or the same server is worth waiting for (WAIT).
 */
public class ErrorInfo {

	public enum ErrorType {
		CANCEL, WAIT
	}

	public enum ErrorCode {
		UNKNOWN_HOST(ErrorType.CANCEL), CONNECTION_ERROR(ErrorType.WAIT);

		private final ErrorType type;

		ErrorCode(ErrorType type) {
			this.type = type;
		}
	}

	private final ErrorCode code;

	private final String message;

	public ErrorInfo(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public ErrorType getType() {
		// Reads the type through the code, so an ErrorInfo built with a null code throws here.
		return code.type;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
