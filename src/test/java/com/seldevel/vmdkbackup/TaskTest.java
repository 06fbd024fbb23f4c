/*
 * Drives the /task endpoints end to end. spec builds a task request, start posts it, and the tests
 * watch the engine's log under logs/<jobSessionId>, the task listing and counters, and the DELETE
 * and cancel actions. Each test uses its own jobSessionId, so one test's logs and spec files never
 * meet another's. Tests that count tasks first wait until no other test's task is running. Long
 * tasks use 30 GiB disks and are stopped in finally blocks, so a failing assertion leaves no
 * engine process behind.
 */
package com.seldevel.vmdkbackup;

import static org.assertj.core.api.Assertions.assertThat;

import com.seldevel.vmdkbackup.domain.encryption.AESSimple;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class TaskTest extends ServiceTestBase {

	/**
	 * Bytes in one gibibyte, as a long, so that 30 * GIB, 32212254720, does not overflow an int.
	 */
	private static final long GIB = 1024L * 1024 * 1024;

	/**
	 * Builds one disk per diskBytes value, labelled from Hard disk 1; for example, a single 0
	 * gives one empty disk at [ds1] web01/web01_0.vmdk. The session id is AES-encrypted with the
	 * key the test install uses, and the NFS share points inside the install dir.
	 */
	static JSONObject spec(long jobSessionId, String type, long... diskBytes) {
		JSONArray disks = new JSONArray();
		for (int i = 0; i < diskBytes.length; i++) {
			disks.put(new JSONObject().put("label", "Hard disk " + (i + 1))
					.put("sourcePath", "[ds1] web01/web01_" + i + ".vmdk").put("totalBytes", diskBytes[i]));
		}
		return new JSONObject().put("type", type).put("jobSessionId", jobSessionId).put("vsphereId", "vs1")
				.put("statusUpdateProtocol", "REST").put("userSessionId", AESSimple.encrypt("CHANGE_ME_SESSION_KEY", "sess-1"))
				.put("source", new JSONObject().put("vmName", "web01").put("vmMoId", "vm-42").put("vmUuid", "4211-aa").put("server", "vc1"))
				.put("storage", new JSONObject().put("storageRootDir", "root").put("storageVmDir", "web01"))
				.put("nfsInfo", new JSONObject().put("t1", new JSONObject().put("host", "127.0.0.1")
						.put("hosts", new JSONArray().put("127.0.0.1")).put("sharePath", INSTALL_DIR.resolve("share").toString())))
				.put("disks", disks).put("concurrent", 1);
	}

	private ResponseEntity<String> start(JSONObject spec) {
		return call(HttpMethod.POST, "/task", spec.toString(), String.class);
	}

	/**
	 * The engine log sits in the session folder, with vsphereId vs1 and vmMoId vm-42 in its name.
	 */
	private Path engineLog(long jobSessionId) {
		return file("logs/" + jobSessionId + "/vmdkbackup_vs1_vm-42.log").toPath();
	}

	/**
	 * A task counts as running while GET /task/<id> answers 200.
	 */
	private boolean running(long jobSessionId) {
		return get("/task/" + jobSessionId).getStatusCode() == HttpStatus.OK;
	}

	/**
	 * The answer is ignored, so a finally block can call this on a task that has already ended.
	 */
	private void stop(long jobSessionId) {
		call(HttpMethod.DELETE, "/task/" + jobSessionId + "/vs1_vm-42", null, String.class);
	}

	private static List<Path> specFiles(long jobSessionId) throws Exception {
		// Spec files go to /tmp as vmdkbackup-<session>-vm-42-<suffix>.json; the glob finds those
		// of one session.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("/tmp"), "vmdkbackup-" + jobSessionId + "-vm-42-*.json")) {
			List<Path> list = new ArrayList<>();
			files.forEach(list::add);
			return list;
		}
	}

	@Test
	void startRunsTheEngineWithTheSpecAndRestoreAddsR() throws Exception {
		// Files left by an earlier run with the same id would break the singleElement check below.
		for (Path old : specFiles(1765950000101L)) {
			Files.delete(old);
		}
		// The spec has no vmxData, vmxfData, nvramData or source.password: it still starts.
		ResponseEntity<String> backup = start(spec(1765950000101L, "backup", 0));
		// A started task answers 200 with an empty body.
		assertThat(backup.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(backup.getBody()).isNull();
		// only this user may read the spec file
		assertThat(specFiles(1765950000101L)).singleElement().satisfies(spec -> assertThat(Files.getPosixFilePermissions(spec))
				.containsExactlyInAnyOrder(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
		ResponseEntity<String> restore = start(spec(1765950000102L, "restore", 0));
		assertThat(restore.getStatusCode()).isEqualTo(HttpStatus.OK);

		waitFor("engine logs", () -> Files.exists(engineLog(1765950000101L)) && Files.exists(engineLog(1765950000102L)));
		// The engine log starts with the task type, then the disk label and its source path.
		assertThat(Files.readString(engineLog(1765950000101L))).startsWith("backup Hard disk 1 [ds1] web01/web01_0.vmdk");
		assertThat(Files.readString(engineLog(1765950000102L))).startsWith("restore Hard disk 1");
	}

	@Test
	void badSessionAnswersRestCommErrorAndStartsNothing() {
		// A session id that cannot be decrypted still answers 200, but with a restCommError field
		// instead of an empty body.
		ResponseEntity<String> answer = start(spec(1765950000103L, "backup", 0).put("userSessionId", "not-encrypted"));
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(new JSONObject(answer.getBody()).has("restCommError")).isTrue();
		// An encrypted empty string decrypts, but gives an empty session id, which has a message
		// of its own.
		answer = start(spec(1765950000103L, "backup", 0).put("userSessionId", AESSimple.encrypt("CHANGE_ME_SESSION_KEY", "")));
		assertThat(new JSONObject(answer.getBody()).getString("restCommError")).isEqualTo("Session id is empty");
		// Neither refused request started a task or wrote an engine log.
		assertThat(running(1765950000103L)).isFalse();
		assertThat(Files.exists(engineLog(1765950000103L))).isFalse();
	}

	@Test
	void runningTasksAreListedCountedAndDropOutWhenDone() throws Exception {
		long id = 1765950000104L;
		// The counts below would be off if another test's task were still running.
		waitFor("the tasks of other tests to end", () -> "0".equals(get("/task/count").getBody()));
		// Two 30 GiB disks keep the task running long enough to inspect it.
		start(spec(id, "backup", 30 * GIB, 30 * GIB));
		try {
			JSONObject tasks = new JSONObject(get("/task").getBody());
			assertThat(tasks.getInt("count")).isEqualTo(1);
			assertThat(tasks.getJSONArray("runningTasks").getJSONObject(0).getString("vmName")).isEqualTo("web01");
			JSONObject task = new JSONObject(get("/task/" + id + "/vs1_vm-42").getBody());
			assertThat(task.getJSONArray("disks").length()).isEqualTo(2);
			assertThat(task.getJSONObject("links").getJSONObject("self").getString("href")).endsWith("/task/" + id);
			assertThat(get("/task/" + id).getStatusCode()).isEqualTo(HttpStatus.OK);
			assertThat(get("/task/count").getBody()).isEqualTo("1");
			// two disks, one at a time
			assertThat(get("/task/vmdkcount").getBody()).isEqualTo("1");
			assertThat(new JSONObject(get("/system/workinfo").getBody()).getInt("RunningTasks")).isEqualTo(1);
			// The same session with another VM id is not found, so a lookup has to match both
			// parts.
			assertThat(get("/task/" + id + "/vs1_vm-43").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		} finally {
			stop(id);
		}
		// A zero-byte disk with concurrent 4 ends quickly; afterwards the count falls back to 0,
		// and GET /task still answers 200 with nothing running.
		start(spec(1765950000105L, "backup", 0).put("concurrent", 4));
		waitFor("a short task to end", () -> !running(1765950000105L));
		assertThat(get("/task/count").getBody()).isEqualTo("0");
		assertThat(get("/task").getStatusCode()).isEqualTo(HttpStatus.OK);
	}

	@Test
	void theFirstCallToSeeATaskEndCleansItsLeftovers() throws Exception {
		// A lock file in the VM folder on the share, built from storageRootDir and storageVmDir.
		Path lock = Files.createDirectories(INSTALL_DIR.resolve("share/root/web01")).resolve("web01.vmx.lck");
		waitFor("the tasks of other tests to end", () -> "0".equals(get("/task/count").getBody()));
		start(spec(1765950000109L, "backup", 0));
		// Written after start, so it exists while the task runs.
		Files.writeString(lock, "");
		// Polling vmdkcount is the call that sees the task end; the cleanup it triggers removes
		// the lock.
		waitFor("the task to end", () -> "0".equals(get("/task/vmdkcount").getBody()));
		assertThat(lock).doesNotExist();
	}

	@Test
	void deleteStopsTheEngineProcess() throws Exception {
		long id = 1765950000106L;
		start(spec(id, "backup", 30 * GIB));
		waitFor("engine log", () -> Files.exists(engineLog(id)));
		ResponseEntity<String> answer = call(HttpMethod.DELETE, "/task/" + id + "/vs1_vm-42", null, String.class);
		// DELETE answers 204 and the task is gone at once; a second DELETE finds nothing and
		// answers 404.
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
		assertThat(running(id)).isFalse();
		assertThat(call(HttpMethod.DELETE, "/task/" + id + "/vs1_vm-42", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void cancelEndsTheEngineProcess() throws Exception {
		long id = 1765950000107L;
		start(spec(id, "backup", 30 * GIB));
		try {
			waitFor("engine log", () -> Files.exists(engineLog(id)));
			// Cancel answers 204 at once, but the task ends later, so the test waits for it.
			ResponseEntity<String> answer = call(HttpMethod.POST, "/task/" + id + "/vs1_vm-42?action=cancel", null, String.class);
			assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
			waitFor("the cancelled task to end", () -> !running(id));
		} finally {
			stop(id);
		}
	}

	@Test
	void dnsServersRewriteTheNameserverLines() throws Exception {
		Path resolv = Paths.get("/etc/resolv.conf");
		byte[] saved = Files.readAllBytes(resolv);
		try {
			assertThat(Files.readAllLines(resolv)).doesNotContain("nameserver 127.0.0.54");
			ResponseEntity<String> answer = call(HttpMethod.POST, "/task?dnsservers=dns://127.0.0.54", spec(1765950000108L, "backup", 0).toString(),
					String.class);
			assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
			assertThat(Files.readAllLines(resolv)).contains("nameserver 127.0.0.54");
		} finally {
			// Puts back the saved bytes whatever the assertions did.
			Files.write(resolv, saved);
		}
	}
}
