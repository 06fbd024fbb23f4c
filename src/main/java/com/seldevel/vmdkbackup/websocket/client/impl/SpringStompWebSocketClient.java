/*
 * Opens STOMP-over-WebSocket sessions with Spring, converting payloads with Jackson, and forwards
 * the library's session callbacks to listeners registered on this client. Each connect call builds
 * its own WebSocket client, STOMP client and daemon heartbeat scheduler, waits up to five seconds
 * for the session, and wraps it. The inner handler reads the three listener lists whenever an
 * event fires. Listeners should therefore be registered before connect, because the connection
 * event can fire before connect returns.
 */
package com.seldevel.vmdkbackup.websocket.client.impl;

import com.seldevel.vmdkbackup.websocket.client.ConnectionEvent;
import com.seldevel.vmdkbackup.websocket.client.ConnectionEventListener;
import com.seldevel.vmdkbackup.websocket.client.ExceptionEvent;
import com.seldevel.vmdkbackup.websocket.client.ExceptionEventListener;
import com.seldevel.vmdkbackup.websocket.client.StompWebSocketClient;
import com.seldevel.vmdkbackup.websocket.client.StompWebSocketConnectionException;
import com.seldevel.vmdkbackup.websocket.client.TransportErrorEvent;
import com.seldevel.vmdkbackup.websocket.client.TransportErrorEventListener;
import com.seldevel.vmdkbackup.websocket.client.session.StompWebSocketSession;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

public class SpringStompWebSocketClient implements StompWebSocketClient
{
	/**
	 * The inner handler reads these for every event it receives, and each list is notified in
	 * registration order.
	 */
	private final List<ExceptionEventListener> exceptionListeners = new ArrayList<>();
	private final List<TransportErrorEventListener> transportErrorListeners = new ArrayList<>();
	private final List<ConnectionEventListener> connectionListeners = new ArrayList<>();
	
	public static StompWebSocketClient newClient()
	{
		return new SpringStompWebSocketClient();
	}
	
	/**
	 * Shortcut that connects with a fresh client, so no exception, transport-error or connection
	 * listeners are attached. The three checked connect failures are wrapped in
	 * StompWebSocketConnectionException.
	 */
	public static StompWebSocketSession connectTo(final String url) throws StompWebSocketConnectionException
	{
		try {
			return newClient().connect(url);
		}
		catch(InterruptedException | ExecutionException | TimeoutException e) {
			throw new StompWebSocketConnectionException(e);
		}
	}
	
	public static StompWebSocketSession connectTo(final URI url) throws StompWebSocketConnectionException
	{
		return connectTo(url.toString());
	}
	
	@Override
	public StompWebSocketClient onException(final ExceptionEventListener listener)
	{
		exceptionListeners.add(listener);
		return this;
	}
	
	@Override
	public StompWebSocketClient onTransportError(final TransportErrorEventListener listener)
	{
		transportErrorListeners.add(listener);
		return this;
	}
	
	@Override
	public StompWebSocketClient onConnection(final ConnectionEventListener listener)
	{
		connectionListeners.add(listener);
		return this;
	}

	@Override
	public StompWebSocketSession connect(final String url) throws InterruptedException, ExecutionException, TimeoutException 
	{
		final StandardWebSocketClient client = new StandardWebSocketClient();
		final WebSocketStompClient stompClient = new WebSocketStompClient(client);
		stompClient.setMessageConverter(new MappingJackson2MessageConverter());
		final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
		// the heartbeat threads must not keep the process alive
		taskScheduler.setDaemon(true);
		// The scheduler is not managed by a Spring context here, so it must be initialized by hand
		// before the STOMP client can schedule heartbeat tasks on it.
		taskScheduler.afterPropertiesSet();
		stompClient.setTaskScheduler(taskScheduler);
		final StompSession session;
		try {
			// Blocks for at most five seconds. A slower handshake gives a TimeoutException, and a
			// refused or failed one gives an ExecutionException.
			session = stompClient.connect(url, new StompWebSocketSessionHandler(taskScheduler)).get(5, TimeUnit.SECONDS);
		}
		catch(InterruptedException | ExecutionException | TimeoutException e) {
			// Releases the scheduler's threads after any failed connect, then rethrows the same
			// exception, since no session will use the scheduler.
			taskScheduler.shutdown();
			throw e;
		}
		// Adds a receipt header to every later send and subscribe, so the MessageCallback tasks
		// returned by the session wrapper can fire.
		session.setAutoReceipt(true);
		return new SpringStompWebSocketSession(session);	
	}
	
	/**
	 * Non-static so it can reach the client's listener lists, and it holds the scheduler so it can
	 * stop it when the connection drops. Every callback wraps the raw session in a new
	 * SpringStompWebSocketSession for its event.
	 */
	private final class  StompWebSocketSessionHandler extends StompSessionHandlerAdapter
	{
		private final ThreadPoolTaskScheduler taskScheduler;
		
		StompWebSocketSessionHandler(final ThreadPoolTaskScheduler taskScheduler)
		{
			this.taskScheduler = taskScheduler;
		}
		
		@Override
		public void handleException(final StompSession session, final StompCommand command, final StompHeaders headers,
				final byte[] payload, final Throwable exception) 
		{
			final StompWebSocketSession stompSession = new SpringStompWebSocketSession(session);
			final ExceptionEvent event = new ExceptionEvent(stompSession, command, headers, payload, exception);
			for(final ExceptionEventListener listener: exceptionListeners)
				listener.handle(event);
		}
		
		@Override
		public void handleTransportError(final StompSession session, final Throwable exception) 
		{
			final StompWebSocketSession stompSession = new SpringStompWebSocketSession(session);
			// Listeners run before the scheduler is stopped. Transport errors other than
			// ConnectionLostException leave the scheduler running.
			final TransportErrorEvent event = new TransportErrorEvent(stompSession, exception);
			for(final TransportErrorEventListener listener: transportErrorListeners)
				listener.handle(event);
			// a lost connection has no more heartbeats
			if(exception instanceof ConnectionLostException)
				taskScheduler.shutdown();
		}
		
		@Override
		public void afterConnected(final StompSession session, final StompHeaders connectedHeaders) 
		{
			final StompWebSocketSession stompSession = new SpringStompWebSocketSession(session);
			final ConnectionEvent event = new ConnectionEvent(stompSession, connectedHeaders);
			for(final ConnectionEventListener listener: connectionListeners)
				listener.handle(event);
		}
		
	}
	
	
}
