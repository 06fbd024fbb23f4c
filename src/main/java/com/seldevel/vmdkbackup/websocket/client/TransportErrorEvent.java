/*
 * Immutable pair of the STOMP session that hit a transport error and the throwable describing it,
 * passed to TransportErrorEventListener.handle.
 */
package com.seldevel.vmdkbackup.websocket.client;

import com.seldevel.vmdkbackup.websocket.client.session.StompWebSocketSession;

public class TransportErrorEvent {

	private final StompWebSocketSession session;
	private final Throwable exception;

	public TransportErrorEvent(StompWebSocketSession session, Throwable exception) {
		this.session = session;
		this.exception = exception;
	}

	public StompWebSocketSession getSession() {
		return session;
	}

	public Throwable getException() {
		return exception;
	}

}
