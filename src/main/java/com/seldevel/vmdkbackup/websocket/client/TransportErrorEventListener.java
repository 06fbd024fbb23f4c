/*
 * Callback interface, usable as a lambda, that receives one TransportErrorEvent per call.
 */
package com.seldevel.vmdkbackup.websocket.client;

@FunctionalInterface
public interface TransportErrorEventListener {

	void handle(TransportErrorEvent event);

}
