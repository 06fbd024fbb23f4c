/*
 * Client contract: register exception, transport-error and connection listeners, each call
 * returning the client for chaining, then connect to a URL to get a session. connect can fail
 * through interruption, an execution error or a timeout, and callers must handle each.
 */
package com.seldevel.vmdkbackup.websocket.client;

import com.seldevel.vmdkbackup.websocket.client.session.StompWebSocketSession;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface StompWebSocketClient {

	StompWebSocketClient onException(ExceptionEventListener listener);

	StompWebSocketClient onTransportError(TransportErrorEventListener listener);

	StompWebSocketClient onConnection(ConnectionEventListener listener);

	StompWebSocketSession connect(String url) throws InterruptedException, ExecutionException, TimeoutException;

}
