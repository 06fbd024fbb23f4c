/*
 * Immutable record of a failure while one STOMP frame was handled. It pairs the session with the
 * frame's command, headers and body, so a listener can see which frame raised the exception.
 */
package com.seldevel.vmdkbackup.websocket.client;

import com.seldevel.vmdkbackup.websocket.client.session.StompWebSocketSession;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;

/**
 * Holds the session, the STOMP frame and the exception raised while handling it. All are fixed at
 * construction.
 */
public class ExceptionEvent {

	private final StompWebSocketSession session;
	private final StompCommand command;
	private final StompHeaders headers;
	/**
	 * The array is stored as passed and returned as is by getPayload, so anyone holding it can
	 * change what every reader sees.
	 */
	private final byte[] payload;
	/**
	 * A Throwable rather than an Exception, so an Error raised while handling a frame fits too.
	 */
	private final Throwable exception;

	public ExceptionEvent(StompWebSocketSession session, StompCommand command, StompHeaders headers, byte[] payload,
			Throwable exception) {
		this.session = session;
		this.command = command;
		this.headers = headers;
		this.payload = payload;
		this.exception = exception;
	}

	public StompWebSocketSession getSession() {
		return session;
	}

	public StompCommand getCommand() {
		return command;
	}

	public StompHeaders getHeaders() {
		return headers;
	}

	public byte[] getPayload() {
		return payload;
	}

	public Throwable getException() {
		return exception;
	}

}
