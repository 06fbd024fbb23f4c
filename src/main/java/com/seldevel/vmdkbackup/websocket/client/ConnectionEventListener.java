/*
 * Callback interface, usable as a lambda, that receives one ConnectionEvent per call.
 */
package com.seldevel.vmdkbackup.websocket.client;

@FunctionalInterface
public interface ConnectionEventListener {

	void handle(ConnectionEvent event);

}
