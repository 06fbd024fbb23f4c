/*
 * Exercises log collection and the housekeeping of the install dir. logcollect downloads
 * /logcollect as bytes and unpacks the zip into a map from entry name to text. The maintenance
 * bean from the running context is called directly to prune core dumps and old logs. One test
 * builds its own instance, pointed at a temp folder, to check the zero-retention case. The last
 * test checks the certificate files that startup took over from the /tmp guest apps folders
 * ServiceTestBase prepared.
 */
package com.seldevel.vmdkbackup;

import static org.assertj.core.api.Assertions.assertThat;

import com.seldevel.vmdkbackup.domain.VmdkBackupConfigManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

class LogsAndHousekeepingTest extends ServiceTestBase {

	/**
	 * Milliseconds in one day, used to place test folders a given number of days before now.
	 */
	private static final long DAY = 86400000L;

	@Autowired
	private VmdkBackupLogMaintenance maintenance;

	@Autowired
	private VmdkBackupConfigManager configManager;

	private Map<String, String> logcollect(String query) throws Exception {
		// Goes through the token-carrying helper so the guard lets it pass; the body is taken as
		// raw bytes because it is a zip.
		byte[] zip = call(HttpMethod.GET, "/logcollect" + query, null, byte[].class).getBody();
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// Each entry is read to its end and kept as text under its path in the zip; a
				// later entry with the same name would replace an earlier one.
				entries.put(e.getName(), new String(in.readAllBytes()));
			}
		}
		return entries;
	}

	@Test
	void logcollectZipsTheFolderOrOneSessionWithMergedLogsSinceIt() throws Exception {
		// A session id one second in the past, in epoch milliseconds like the session folders
		// under logs.
		long session = System.currentTimeMillis() - 1000;
		Path sessionDir = Files.createDirectories(file("logs/" + session).toPath());
		Files.writeString(sessionDir.resolve("vmdkbackup_vs1_vm-42.log"), "disk done\n");
		// A rotated vadp log holding a line from long ago, which the per-session download must
		// leave out.
		Files.writeString(file("logs/vadp/vadp.log.1").toPath(), "2020-01-01 00:00:00.000  INFO old line\n");
		// A catalina log for today whose line has a current timestamp; the access log of the
		// session download must still not contain it.
		Files.writeString(file("logs/tomcat/logs/catalina." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log").toPath(),
				"[" + new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z").format(new Date()) + "] catalina line\n");

		// With no query, the whole logs folder is zipped under vmdkbackupproxy/: the live and
		// rotated vadp logs and the session folder alike.
		Map<String, String> all = logcollect("");
		assertThat(all).containsKeys("vmdkbackupproxy/vadp/vadp.log", "vmdkbackupproxy/vadp/vadp.log.1",
				"vmdkbackupproxy/" + session + "/vmdkbackup_vs1_vm-42.log");

		// With a session id, that session's folder comes back in full, plus vadp and access logs
		// renamed with the id; the plain vadp.log is not included.
		Map<String, String> one = logcollect("?jobSessionId=" + session);
		assertThat(one.get("vmdkbackupproxy/" + session + "/vmdkbackup_vs1_vm-42.log")).isEqualTo("disk done\n");
		String vadp = one.get("vmdkbackupproxy/vadp/vadp_" + session + ".log");
		assertThat(vadp).contains("Downloading the logs of job session " + session).doesNotContain("old line");
		assertThat(one.get("vmdkbackupproxy/tomcat/logs/access_" + session + ".log")).isNotNull().doesNotContain("catalina line");
		assertThat(one).doesNotContainKey("vmdkbackupproxy/vadp/vadp.log");
	}

	@Test
	void housekeepingRunsCleanupKeepsNewestCoresAndPurgesOldLogs() throws Exception {
		// Startup writes a mount cleanup log named by time, a year and then five two-digit fields;
		// this waits up to about 20 seconds for it.
		waitFor("the mount cleanup log", () -> {
			String[] logs = file("logs/mntpt_cleanup").list();
			return logs != null && logs.length > 0 && logs[0].matches("20\\d\\d(_\\d\\d){5}");
		});

		for (int i = 1; i <= 5; i++) {
			File core = file("core/core." + i);
			Files.writeString(core.toPath(), "core");
			// Ages are 10 - i minutes, so core.1 is 9 minutes old and core.5 is 5 minutes old, the
			// newest.
			core.setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
		}
		maintenance.condenseCoredumps();
		// Of the five dumps, only the newest three stay.
		assertThat(file("core").list()).containsExactlyInAnyOrder("core.3", "core.4", "core.5");

		// just outside and just inside logRetention days
		long now = System.currentTimeMillis();
		// With a logRetention of 30, for example, outside lies 31 days back and inside lies 29
		// days back.
		long outside = now - (configManager.getLogRetentionDay() + 1) * DAY;
		long inside = now - (configManager.getLogRetentionDay() - 1) * DAY;
		SimpleDateFormat dirName = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
		// The same old age in each naming the purge knows: an epoch-millisecond folder, a
		// yyyyMMdd-HHmmss-SSS folder, a mount cleanup log and a dated access log.
		String[] old = { "logs/" + outside, "logs/" + dirName.format(new Date(outside)),
				"logs/mntpt_cleanup/" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(outside)),
				"logs/tomcat/logs/access_log." + new SimpleDateFormat("yyyy-MM-dd").format(new Date(outside)) + ".log" };
		// keep-me holds no date in its name and must survive whatever the age logic does.
		String[] kept = { "logs/" + inside, "logs/" + dirName.format(new Date(inside)), "logs/keep-me" };
		for (String path : old) {
			Files.createDirectories(file(path).toPath().getParent());
			// Cleanup and access logs are made as plain files; the other two become folders with
			// an x.log inside, so the purge has to remove folders that are not empty.
			Files.writeString(path.contains("mntpt") || path.contains("access") ? file(path).toPath()
					: Files.createDirectories(file(path).toPath()).resolve("x.log"), "x");
		}
		for (String path : kept) {
			Files.createDirectories(file(path).toPath());
		}
		maintenance.condenseLogs();
		for (String path : old) {
			assertThat(file(path)).doesNotExist();
		}
		for (String path : kept) {
			assertThat(file(path)).exists();
		}
	}

	@Test
	void zeroRetentionPurgesAfterThirtyDays() throws Exception {
		// Made with new, so Spring injects nothing; only the log folder field is set by reflection
		// before the call.
		VmdkBackupLogMaintenance fresh = new VmdkBackupLogMaintenance();
		Path logs = Files.createTempDirectory("vadp-logs");
		ReflectionTestUtils.setField(fresh, "vmdkbackupLogFolder", logs.toString());
		long now = System.currentTimeMillis();
		Path old = Files.createDirectories(logs.resolve(Long.toString(now - 31 * DAY)));
		Path kept = Files.createDirectories(logs.resolve(Long.toString(now - 29 * DAY)));
		// A retention of 0 falls back to 30 days: the 31-day folder goes and the 29-day folder
		// stays.
		fresh.condenseLogs(0);
		assertThat(old).doesNotExist();
		assertThat(kept).exists();
	}

	@Test
	void startTakesOverTheNewestGuestAppsCertificates() throws Exception {
		// The keystore came from the newer guest apps folder, not from the older one, whose
		// keystore was dated an hour back.
		assertThat(Files.readString(file("config/keystore").toPath())).isEqualTo("keystore-from-guestapps");
		assertThat(Files.readString(file("etc/spp-server-cert.pem").toPath()))
				.isEqualTo(Files.readString(GUESTAPPS_DIR.resolve("ecx-beta.crt")));
		// The newer folder's keystore is gone, so it was moved; the older folder's keystore is
		// left in place.
		assertThat(GUESTAPPS_DIR.resolve("keystore")).doesNotExist();
		assertThat(OLDER_GUESTAPPS_DIR.resolve("keystore")).exists();
	}
}
