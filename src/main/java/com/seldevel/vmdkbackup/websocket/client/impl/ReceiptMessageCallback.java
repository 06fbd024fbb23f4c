/*
 * Adapts a Spring STOMP receipt handle to MessageCallback. onReceived tasks run when the broker's
 * RECEIPT frame arrives, and onFailed tasks run when that receipt is reported lost.
 */
package com.seldevel.vmdkbackup.websocket.client.impl;

import com.seldevel.vmdkbackup.websocket.client.session.MessageCallback;

import org.springframework.messaging.simp.stomp.StompSession;

public class ReceiptMessageCallback implements MessageCallback 
{
	private final StompSession.Receiptable receipt;
	
	public ReceiptMessageCallback(final StompSession.Receiptable receipt)
	{
		this.receipt = receipt;
	}
	
	@Override
	public void onReceived(final Runnable callback) 
	{
		receipt.addReceiptTask(callback);
	}

	@Override
	public void onFailed(final Runnable callback) 
	{
		receipt.addReceiptLostTask(callback);
	}

}
