package com.seldevel.vmdkbackup;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class VmConfigFilesTest extends ServiceTestBase {

	/**
	 * Created once for the whole class, then shared read-only by every test.
	 */
	private static Path share;

	@BeforeAll
	static void share() throws Exception {
		// The directory is not deleted here, so it outlives the test run.
		share = Files.createTempDirectory("vadp-share");
		Path vmDir = Files.createDirectories(share.resolve("web01"));
		Files.writeString(vmDir.resolve("web01.vmx"), "displayName = \"web01\"\n");
		Files.writeString(vmDir.resolve("web01.vmxf"), "<Foundry/>\n");
		Files.writeString(vmDir.resolve("web01.nvram"), "NVRAM\n");
	}

	/**
	 * `put` returns the same `JSONObject`, so the passed `nfs` object is changed to gain `host`
	 * and `sharePath`; callers pass a fresh object each time.
	 */
	private static JSONObject request(JSONObject nfs) {
		return new JSONObject().put("vmId", "vm-1").put("jobSessionId", 1765950000300L)
				.put("nfsInfo", new JSONObject().put("t1", nfs.put("host", "127.0.0.1").put("sharePath", share.toString())));
	}

	/**
	 * Paths are relative to the share, matching the `web01/…` files written in `share()`.
	 */
	private static JSONObject withStorage(JSONObject request) {
		return request.put("storage", new JSONObject().put("vmxStoragePath", "web01/web01.vmx")
				.put("vmxfStoragePath", "web01/web01.vmxf").put("nvramStoragePath", "web01/web01.nvram"));
	}

	/**
	 * Any status other than 200 fails the test before the body is parsed.
	 */
	private JSONObject configFiles(JSONObject request) {
		ResponseEntity<String> answer = call(HttpMethod.POST, "/restore?action=getvmconfigfiles", request.toString(), String.class);
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
		return new JSONObject(answer.getBody());
	}

	/**
	 * Expected texts match what `share()` wrote, trailing newline included; `host` must be echoed
	 * from `nfsInfo`.
	 */
	private static void assertFiles(JSONObject files) {
		assertThat(files.getString("vmxData")).isEqualTo("displayName = \"web01\"\n");
		assertThat(files.getString("vmxfData")).isEqualTo("<Foundry/>\n");
		assertThat(files.getString("nvramData")).isEqualTo("NVRAM\n");
		assertThat(files.getString("host")).isEqualTo("127.0.0.1");
	}

	@Test
	void storageProxyReadsTheFilesUnderTheShareByStorageOrVmxPath() {
		assertFiles(configFiles(withStorage(request(new JSONObject())).put("storageProxyAssigned", true)));
		// Datastore-style paths such as `[ds1] web01/web01.vmx` with no `storage` object must
		// still resolve under the share, and `vmxPath` comes back unchanged.
		JSONObject files = configFiles(request(new JSONObject()).put("storageProxyAssigned", true).put("vmxPath", "[ds1] web01/web01.vmx")
				.put("vmxfPath", "[ds1] web01/web01.vmxf").put("nvramPath", "[ds1] web01/web01.nvram"));
		assertFiles(files);
		assertThat(files.getString("vmxPath")).isEqualTo("[ds1] web01/web01.vmx");
	}

	@Test
	void smbShareIsReadByTheEngine() throws Exception {
		JSONObject credentials = new JSONObject().put("url", "smb://127.0.0.1/share").put("sessionId", "s1").put("token", "smb-token-2f9c");
		assertFiles(configFiles(withStorage(request(new JSONObject().put("credentials", credentials)))));
		// The per-request directory named from `vmId` and `jobSessionId` must be gone afterwards,
		// and the credential token must not reach the log.
		assertThat(Path.of("/tmp/vm-1-1765950000300")).doesNotExist();
		assertThat(Files.readString(file("logs/vadp/vadp.log").toPath())).doesNotContain("smb-token-2f9c");
		// the nodes of a "hosts" list carry the credentials too
		JSONObject hostsOnly = withStorage(request(new JSONObject().put("credentials", credentials)));
		// Swaps the single `host` for a one-element `hosts` array holding the same address.
		hostsOnly.getJSONObject("nfsInfo").getJSONObject("t1").put("hosts", new JSONArray().put("127.0.0.1")).remove("host");
		assertFiles(configFiles(hostsOnly));
	}

	@Test
	void requestWithoutVmIdIsRefused() {
		// Apart from the missing `vmId`, the request is valid, so the 400 can only come from that
		// field.
		JSONObject request = withStorage(request(new JSONObject())).put("storageProxyAssigned", true);
		request.remove("vmId");
		ResponseEntity<String> answer = call(HttpMethod.POST, "/restore?action=getvmconfigfiles", request.toString(), String.class);
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(new JSONObject(answer.getBody()).has("description")).isTrue();
	}
}
