package com.seldevel.vmdkbackup.status.message;

/**
 * A status update sent to the status queue of a backup, stamped with the time it was made.
 */
public class OutgoingVmBackupStatusMessage {

	private final String uuid;
	private final String status;
	private final long time;

	private OutgoingVmBackupStatusMessage(String uuid, String status, long time) {
		this.uuid = uuid;
		this.status = status;
		this.time = time;
	}

	public static OutgoingVmBackupStatusMessage now(String uuid, String status) {
		return new OutgoingVmBackupStatusMessage(uuid, status, System.currentTimeMillis());
	}

	public String getUuid() {
		return uuid;
	}

	public String getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}

}
