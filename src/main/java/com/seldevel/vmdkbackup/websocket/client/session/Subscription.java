/*
 * Typed message stream; onMessage adds a listener and returns the subscription for chaining.
 */
package com.seldevel.vmdkbackup.websocket.client.session;

@FunctionalInterface
public interface Subscription<T> 
{
	Subscription<T> onMessage(OnMessageListener<T> listener);
}
