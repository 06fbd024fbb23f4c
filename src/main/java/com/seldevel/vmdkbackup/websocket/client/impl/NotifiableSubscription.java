/*
 * Collects the listeners for one subscription and passes each received frame to all of them in
 * registration order. onMessage returns the same subscription, so listeners can be chained.
 */
package com.seldevel.vmdkbackup.websocket.client.impl;

import com.seldevel.vmdkbackup.websocket.client.session.OnMessageListener;
import com.seldevel.vmdkbackup.websocket.client.session.Subscription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.messaging.simp.stomp.StompHeaders;

public class NotifiableSubscription<T> implements Subscription<T>
{
	private final List<OnMessageListener<T>> listeners = new CopyOnWriteArrayList<>();
	
	@Override
	public Subscription<T> onMessage(final OnMessageListener<T> listener)
	{
		listeners.add(listener);
		return this;
	}
	
	/**
	 * A listener that throws ends the loop, so the later listeners miss that frame.
	 */
	void notify(final StompHeaders headers, final T payload)
	{
		for(final OnMessageListener<T> listener: listeners)
			listener.onMessage(headers, payload);
	}
	
}
