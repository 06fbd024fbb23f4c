/*
 * Builds per-backup topic destinations for status, ping and pong; for example, uuid abc gives
 * /topic/vmbackup/abc/pong.
 */
package com.seldevel.vmdkbackup.status;

public class Topics {

	private Topics() {
	}

	public static final class VmBackup {
		public static String status(String uuid) {
			return "/topic/vmbackup/" + uuid + "/status";
		}
		
		public static String ping(String uuid) {
			return "/topic/vmbackup/" + uuid + "/ping";
		}

		public static String pong(String uuid) {
			return "/topic/vmbackup/" + uuid + "/pong";
		}
	}

}
