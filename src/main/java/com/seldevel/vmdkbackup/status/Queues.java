/*
 * Builds the per-backup STOMP queue destination; for example, uuid abc gives
 * /queue/vmbackup/abc/status.
 */
package com.seldevel.vmdkbackup.status;

public class Queues {

	private Queues() {
	}

	public static final class VmBackup {
		public static String status(String uuid) {
			return "/queue/vmbackup/" + uuid + "/status";
		}
	}

}
