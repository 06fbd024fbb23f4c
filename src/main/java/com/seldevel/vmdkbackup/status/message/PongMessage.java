package com.seldevel.vmdkbackup.status.message;

/**
 * The answer to a PingMessage, with the same ping id.
 */
public class PongMessage {

	private final String pingId;

	public PongMessage(String pingId) {
		this.pingId = pingId;
	}

	public String getPingId() {
		return pingId;
	}

}
