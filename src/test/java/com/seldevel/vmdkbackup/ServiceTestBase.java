/*
 * Shared fixture that every service test extends. The static block does all of the setup once,
 * when the class is first initialized. Because that state sits in static fields, all tests in one
 * JVM share one install dir, one token and one backup server process. Subclasses reach the service
 * only through the token helpers, and reach its files through file, which resolves paths under the
 * install dir.
 */
package com.seldevel.vmdkbackup;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Starts the service once for all tests, as stubs/start.sh does: an install dir laid out by
 * stubs/install.sh, the backup-server stand-in on a free port, and the system properties.
 * Before the start it also leaves a newer and an older /tmp/cdm_guestapps_* folder for the
 * certificate takeover.
 */
@SpringBootTest(classes = VmdkBackupController.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

	/**
	 * A fresh temp folder for each JVM, filled by stubs/install.sh.
	 */
	protected static final Path INSTALL_DIR;
	protected static final Path BACKUP_SERVER_LOG;
	protected static final Path GUESTAPPS_DIR;
	protected static final Path OLDER_GUESTAPPS_DIR;
	protected static final int BACKUP_SERVER_PORT;
	/**
	 * The first line of config/apitoken, trimmed, as install.sh wrote it.
	 */
	protected static final String TOKEN;

	static {
		try {
			INSTALL_DIR = Files.createTempDirectory("vadp-install");
			run("bash", "stubs/install.sh", INSTALL_DIR.toString());
			TOKEN = Files.readAllLines(INSTALL_DIR.resolve("config/apitoken")).get(0).trim();
			// Port 0 lets the OS pick a free port; the socket is closed at once so the server
			// process can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				BACKUP_SERVER_PORT = socket.getLocalPort();
			}
			BACKUP_SERVER_LOG = INSTALL_DIR.resolve("logs/backup_server.log");
			// The server's output and errors go to one log file, which the loop below polls.
			Process server = new ProcessBuilder("python3", "stubs/backup_server.py", Integer.toString(BACKUP_SERVER_PORT),
					INSTALL_DIR.toString()).redirectErrorStream(true).redirectOutput(BACKUP_SERVER_LOG.toFile()).start();
			// Destroys the server process when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			Path cert = INSTALL_DIR.resolve("etc/spp-server-cert.pem");
			// Polls up to 100 times, 100 ms apart, about 10 seconds, for the server's startup
			// line; if the line never shows, the loop just ends and setup goes on.
			for (int i = 0; i < 100 && !Files.readString(BACKUP_SERVER_LOG).contains("stand-in on"); i++) {
				Thread.sleep(100);
			}
			OLDER_GUESTAPPS_DIR = Files.createTempDirectory(Paths.get("/tmp"), "cdm_guestapps_");
			Files.writeString(OLDER_GUESTAPPS_DIR.resolve("ecx-beta.crt"), "certificate-from-older-guestapps");
			// The older keystore is dated an hour back, so the newer folder's keystore, dated now,
			// is the newest one.
			Files.writeString(OLDER_GUESTAPPS_DIR.resolve("keystore"), "keystore-from-older-guestapps").toFile()
					.setLastModified(System.currentTimeMillis() - 3600000);
			// Only the older keystore is removed at exit; the newer one is moved away by the
			// service, as LogsAndHousekeepingTest checks.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> OLDER_GUESTAPPS_DIR.resolve("keystore").toFile().delete()));
			GUESTAPPS_DIR = Files.createTempDirectory(Paths.get("/tmp"), "cdm_guestapps_");
			Files.writeString(GUESTAPPS_DIR.resolve("keystore"), "keystore-from-guestapps");
			// text before the PEM block, which PEM readers skip, tells the copy from the stand-in's file
			Files.writeString(GUESTAPPS_DIR.resolve("ecx-beta.crt"), "Copied from the guest apps folder\n" + Files.readString(cert));
			// The service reads these for its install paths, the backup server address as
			// host:port, and the version and instance id that /ping answers.
			System.setProperty("INSTALL_DIR", INSTALL_DIR.toString());
			System.setProperty("RMQ_SERVER_HOST", "localhost:" + BACKUP_SERVER_PORT);
			System.setProperty("VADP_VERSION", "10.1.test");
			System.setProperty("INSTANCE_ID", "proxy-test-1");
		} catch (Exception e) {
			// Any setup failure becomes an unchecked error, so class initialization fails and no
			// test of this hierarchy runs.
			throw new IllegalStateException(e);
		}
	}

	@LocalServerPort
	protected int port;

	@Autowired
	protected TestRestTemplate rest;

	/**
	 * Runs a command to its end with stderr merged into stdout. All output is read before waitFor,
	 * so a full pipe cannot stall the child. A non-zero exit turns into an IOException that
	 * carries the output.
	 */
	protected static String run(String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", cmd) + " failed: " + out);
		}
		return out;
	}

	/**
	 * The header the service's guard checks, plus a JSON content type so that string bodies are
	 * read as JSON.
	 */
	protected HttpHeaders tokenHeaders() {
		HttpHeaders headers = new HttpHeaders();
		headers.set("x-vadpproxy-apitoken", TOKEN);
		headers.setContentType(MediaType.APPLICATION_JSON);
		return headers;
	}

	protected <T> ResponseEntity<T> call(HttpMethod method, String path, Object body, Class<T> type) {
		return rest.exchange(path, method, new HttpEntity<>(body, tokenHeaders()), type);
	}

	protected ResponseEntity<String> get(String path) {
		return call(HttpMethod.GET, path, null, String.class);
	}

	/**
	 * Polls every 100 ms, up to 200 times, about 20 seconds, then checks once more so that a
	 * condition met during the last sleep still passes.
	 */
	protected static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/**
	 * Only resolves under INSTALL_DIR; the file need not exist.
	 */
	protected static File file(String relative) {
		return INSTALL_DIR.resolve(relative).toFile();
	}
}
