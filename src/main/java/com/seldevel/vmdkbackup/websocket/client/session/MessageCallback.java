/*
 * Registers tasks to run when a sent message is acknowledged or not.
 */
package com.seldevel.vmdkbackup.websocket.client.session;

public interface MessageCallback 
{

	void onReceived(Runnable callback);

	void onFailed(Runnable callback);

}
