/*
 * Callback interface, usable as a lambda, that receives one ExceptionEvent per call.
 */
package com.seldevel.vmdkbackup.websocket.client;

@FunctionalInterface
public interface ExceptionEventListener {

	void handle(ExceptionEvent event);

}
