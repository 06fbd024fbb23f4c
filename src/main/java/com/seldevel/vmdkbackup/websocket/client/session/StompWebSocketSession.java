package com.seldevel.vmdkbackup.websocket.client.session;

import org.springframework.messaging.simp.stomp.StompHeaders;

/**
 * API for a STOMP WebSocket session.
 */
public interface StompWebSocketSession 
{
	
	/**
	 * Sends a message to the STOMP broker.
	 * @param <T> The payload type.
	 * @param destination The destination topic.
	 * @param payload The payload to send.
	 * @return A message callback.
	 */
	<T> MessageCallback send(String destination, T payload);
	
	/**
	 * Sends a message to the STOMP broker.
	 * @param <T> The payload type.
	 * @param headers The STOMP headers.
	 * @param payload The payload to send.
	 * @return A message callback.
	 */
	<T> MessageCallback send(StompHeaders headers, T payload);
	
	/**
	 * Subscribes to a STOMP destination topic.
	 * @param <T> The payload type.
	 * @param destination The destination topic to subscribe to.
	 * @param payloadType The payload type for this subscription.
	 * @return A STOMP subscription.
	 */
	<T> Subscription<T> subscribe(String destination, Class<T> payloadType);
	
	/**
	 * Subscribes to a STOMP destination topic.
	 * @param <T> The payload type.
	 * @param headers The headers to send to subscribe.
	 * @param payloadType The payload type for this subscription.
	 * @return A STOMP subscription.
	 */
	<T> Subscription<T> subscribe(StompHeaders headers, Class<T> payloadType);
	
}
