/*
 * Wraps a Spring StompSession so that sends return receipt-based callbacks and subscriptions
 * deliver typed payloads to listeners. Each subscribe creates a fresh NotifiableSubscription,
 * registers a frame handler that feeds it, and returns it for listener registration. Frames that
 * arrive before any listener is added reach nobody.
 */
package com.seldevel.vmdkbackup.websocket.client.impl;

import com.seldevel.vmdkbackup.websocket.client.session.MessageCallback;
import com.seldevel.vmdkbackup.websocket.client.session.StompWebSocketSession;
import com.seldevel.vmdkbackup.websocket.client.session.Subscription;

import java.lang.reflect.Type;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

public class SpringStompWebSocketSession implements StompWebSocketSession
{
	private final StompSession session;
	
	public SpringStompWebSocketSession(final StompSession session)
	{
		this.session = session;
	}
	
	@Override
	public <T> MessageCallback send(final String destination, final T payload) 
	{
		// Receipt callbacks only fire when the StompSession adds a receipt header, which the
		// connecting client turns on through auto receipt.
		final StompSession.Receiptable receipt = session.send(destination, payload);
		return new ReceiptMessageCallback(receipt);
	}
	
	@Override
	public <T> MessageCallback send(final StompHeaders headers, final T payload) 
	{
		final StompSession.Receiptable receipt = session.send(headers, payload);
		return new ReceiptMessageCallback(receipt);
	}
	
	@Override
	public <T> Subscription<T> subscribe(final String destination, final Class<T> payloadType) 
	{
		final NotifiableSubscription<T> subscription = new NotifiableSubscription<T>();
		session.subscribe(destination, handler(payloadType, subscription));	
		return subscription;
	}

	/**
	 * getPayloadType tells Spring's message converter which class to turn the frame body into. The
	 * unchecked cast in handleFrame relies on that conversion having produced a payloadType
	 * instance.
	 */
	private static <T> StompFrameHandler handler(final Class<T> payloadType, final NotifiableSubscription<T> subscription) 
	{
		return new StompFrameHandler() 
		{
			@Override
			public void handleFrame(final StompHeaders headers, final Object payload) 
			{
				subscription.notify(headers, (T)payload);
			}
			
			@Override
			public Type getPayloadType(final StompHeaders headers) 
			{
				return payloadType;
			}
		};
	}
	
	@Override
	public <T> Subscription<T> subscribe(final StompHeaders headers, final Class<T> payloadType) 
	{
		final NotifiableSubscription<T> subscription = new NotifiableSubscription<T>();
		session.subscribe(headers, handler(payloadType, subscription));	
		return subscription;
	}
	
}
