/*
 * Immutable pair of the STOMP session that connected and the headers that came with the
 * connection, handed to ConnectionEventListener.handle. Both fields are set once in the
 * constructor.
 */
package com.seldevel.vmdkbackup.websocket.client;

import com.seldevel.vmdkbackup.websocket.client.session.StompWebSocketSession;

import org.springframework.messaging.simp.stomp.StompHeaders;

public class ConnectionEvent {

	private final StompWebSocketSession session;
	private final StompHeaders headers;

	public ConnectionEvent(StompWebSocketSession session, StompHeaders headers) {
		this.session = session;
		this.headers = headers;
	}

	public StompWebSocketSession getSession() {
		return session;
	}

	public StompHeaders getHeaders() {
		return headers;
	}

}
