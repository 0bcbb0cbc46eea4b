/*
 * Immutable holder for one server error condition; toString returns it unchanged, so it logs as
 * the bare condition.
 */
package com.iflytek.pushclient.error;

/**
 * The condition a server gives with an error, e.g. "conflict".
 */
public class ErrorDetail {

	private final String condition;

	public ErrorDetail(String condition) {
		this.condition = condition;
	}

	public String getCondition() {
		return condition;
	}

	@Override
	public String toString() {
		return condition;
	}
}
