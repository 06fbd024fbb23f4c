/*
 * Receives each converted payload of a subscription together with its STOMP frame headers.
 */
package com.seldevel.vmdkbackup.websocket.client.session;

import org.springframework.messaging.simp.stomp.StompHeaders;

@FunctionalInterface
public interface OnMessageListener<T> 
{
	void onMessage(StompHeaders headers, T payload);
}
