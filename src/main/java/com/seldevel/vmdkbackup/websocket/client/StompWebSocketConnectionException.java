/*
 * Unchecked exception for STOMP websocket connection failures, so callers need not declare it. Its
 * constructors pass their arguments straight to RuntimeException, and the fixed serialVersionUID
 * keeps serialized forms compatible.
 */
package com.seldevel.vmdkbackup.websocket.client;

public class StompWebSocketConnectionException extends RuntimeException {

	private static final long serialVersionUID = 4995360731263988641L;

	public StompWebSocketConnectionException() {
	}

	public StompWebSocketConnectionException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public StompWebSocketConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public StompWebSocketConnectionException(String message) {
		super(message);
	}

	public StompWebSocketConnectionException(Throwable cause) {
		super(cause);
	}

}
