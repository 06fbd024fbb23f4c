package com.seldevel.vmdkbackup.status.message;

/**
 * A ping sent over STOMP to Topics.VmBackup.ping.
 */
public class PingMessage {

	private String pingId;

	public String getPingId() {
		return pingId;
	}

	public void setPingId(String pingId) {
		this.pingId = pingId;
	}

}
