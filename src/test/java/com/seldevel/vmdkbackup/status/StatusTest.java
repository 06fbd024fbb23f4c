/*
 * Tests status delivery between the service, a STOMP broker reached over its WebSocket endpoint,
 * and a backup server. Before each test a STOMP session is opened with the API token header.
 * `subscribe` collects the frames of a destination into a blocking queue that the test polls with
 * timeouts. The protocol used for routed statuses and `checkconfig` comes from the
 * `statusUpdateProtocol` of the task posted last through `taskWithProtocol`. With `WEBSOCKET`,
 * messages reach the broker queue. With `REST`, they appear in the backup server log. Ping frames
 * are answered with a pong that echoes `pingId`.
 */
package com.seldevel.vmdkbackup.status;

import static org.assertj.core.api.Assertions.assertThat;

import com.seldevel.vmdkbackup.ServiceTestBase;
import com.seldevel.vmdkbackup.domain.encryption.AESSimple;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class StatusTest extends ServiceTestBase {

	/**
	 * Opened anew in `connect` before each test and closed in `disconnect` after it.
	 */
	private StompSession stomp;

	@BeforeEach
	void connect() throws Exception {
		WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
		client.setMessageConverter(new MappingJackson2MessageConverter());
		WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
		headers.add("x-vadpproxy-apitoken", TOKEN);
		// The empty handler adapter needs no callbacks; `get` fails the setup if the connection
		// does not open within 5 seconds.
		stomp = client.connect("ws://localhost:" + port + WebSocketConfig.ENDPOINT, headers, new StompSessionHandlerAdapter() {
		}).get(5, TimeUnit.SECONDS);
	}

	@AfterEach
	void disconnect() {
		stomp.disconnect();
	}

	/**
	 * Frames arrive on the client's own threads, so the thread-safe queue hands them to the test
	 * thread.
	 */
	private BlockingQueue<Map<String, Object>> subscribe(String destination) throws InterruptedException {
		BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();
		stomp.subscribe(destination, new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				// `Map.class` makes the Jackson converter turn each JSON payload into a map.
				return Map.class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				received.add((Map<String, Object>) payload);
			}
		});
		// a receipt-less subscribe: give the broker a moment to register it
		Thread.sleep(300);
		return received;
	}

	/** Sets the status protocol the way the service learns it: from a task's spec. */
	private void taskWithProtocol(String protocol) {
		// Only the protocol varies between calls; the encrypted user session, the source VM and a
		// single zero-byte disk make the task spec acceptable.
		JSONObject spec = new JSONObject().put("type", "backup").put("jobSessionId", 1765950000201L).put("vsphereId", "vs1")
				.put("statusUpdateProtocol", protocol).put("userSessionId", AESSimple.encrypt("CHANGE_ME_SESSION_KEY", "sess-1"))
				.put("source", new JSONObject().put("vmName", "web01").put("vmMoId", "vm-7"))
				.put("disks", new JSONArray().put(new JSONObject().put("label", "Hard disk 1").put("totalBytes", 0)));
		assertThat(call(HttpMethod.POST, "/task", spec.toString(), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
	}

	@Test
	void statusPostReachesTheStatusQueue() throws Exception {
		BlockingQueue<Map<String, Object>> queue = subscribe("/queue/vmbackup/abc/status");
		call(HttpMethod.POST, "/vmbackupstatus/abc", "{\"status\":\"running\"}", String.class);
		Map<String, Object> message = queue.poll(5, TimeUnit.SECONDS);
		// The raw posted body is wrapped as a string under `status`, next to the `uuid` taken from
		// the path and a `time` field.
		assertThat(message).containsEntry("uuid", "abc").containsEntry("status", "{\"status\":\"running\"}").containsKey("time");
	}

	@Test
	void routedStatusFollowsTheProtocolOfTheTasks() throws Exception {
		// The path names the backup server as `host:port` and session `sess-2` before the uuid.
		String path = "/vmbackupstatus/localhost:" + BACKUP_SERVER_PORT + "/sess-2/abc";
		taskWithProtocol("WEBSOCKET");
		BlockingQueue<Map<String, Object>> queue = subscribe("/queue/vmbackup/abc/status");
		assertThat(call(HttpMethod.POST, path, "{\"status\":\"running\"}", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(queue.poll(5, TimeUnit.SECONDS)).containsEntry("uuid", "abc");

		taskWithProtocol("REST");
		// After the switch to `REST`, the same post must go to the backup server instead;
		// `waitFor` polls the log until the line appears.
		call(HttpMethod.POST, path, "{\"status\":\"completed\"}", String.class);
		waitFor("the push to the backup server", () -> backupServerLog()
				.contains("vmbackupstatus uuid=abc session=sess-2 body={\"status\":\"completed\"}"));
		// Nothing may reach the broker queue once `REST` is active.
		assertThat(queue.poll(1, TimeUnit.SECONDS)).isNull();
	}

	@Test
	void checkConfigTestsThePathOfTheProtocol() throws Exception {
		taskWithProtocol("REST");
		// Encrypted with a different key string than the task spec; the log check below shows the
		// service recovers `sess-3` from it.
		String session = AESSimple.encrypt("<SESSION_ENCRYPTION_KEY>", "sess-3");
		JSONObject ok = new JSONObject(call(HttpMethod.POST, "/vmbackupstatus?action=checkconfig",
				"{\"userSessionId\":\"" + session + "\",\"vmSessionId\":\"abc\"}", String.class).getBody());
		assertThat(ok.getString("result")).isEqualTo("SUCCESS");
		assertThat(backupServerLog()).contains("uuid=abc session=sess-3 body={\"id\":\"CHECK_CONFIG\"}");
		JSONObject failed = new JSONObject(call(HttpMethod.POST, "/vmbackupstatus?action=checkconfig",
				"{\"userSessionId\":\"garbage\",\"vmSessionId\":\"abc\"}", String.class).getBody());
		// An undecryptable session gives the decryption message in `result` instead of `SUCCESS`.
		assertThat(failed.getString("result")).isEqualTo("The string could not be decrypted.");

		taskWithProtocol("WEBSOCKET");
		BlockingQueue<Map<String, Object>> queue = subscribe("/queue/vmbackup/abc/status");
		// Under `WEBSOCKET`, the answer carries the uuid and the `CHECK_CONFIG` body is published
		// to the broker queue.
		JSONObject viaBroker = new JSONObject(call(HttpMethod.POST, "/vmbackupstatus?action=checkconfig",
				"{\"userSessionId\":\"" + session + "\",\"vmSessionId\":\"abc\"}", String.class).getBody());
		assertThat(viaBroker.getString("uuid")).isEqualTo("abc");
		assertThat(queue.poll(5, TimeUnit.SECONDS)).containsEntry("status", "{\"id\":\"CHECK_CONFIG\"}");
	}

	@Test
	void pingIsAnsweredWithPongOfTheSameId() throws Exception {
		BlockingQueue<Map<String, Object>> pongs = subscribe(Topics.VmBackup.pong("abc"));
		// A ping without `pingId` must get no pong; only the second ping is answered, and the
		// one-second poll confirms that no extra pong follows.
		stomp.send(Topics.VmBackup.ping("abc"), Map.of("other", "x"));
		stomp.send(Topics.VmBackup.ping("abc"), Map.of("pingId", "p-1"));
		assertThat(pongs.poll(5, TimeUnit.SECONDS)).isEqualTo(Map.of("pingId", "p-1"));
		assertThat(pongs.poll(1, TimeUnit.SECONDS)).isNull();
	}

	/**
	 * A missing or unreadable log reads as empty, so polling continues and the `contains` checks
	 * fail instead of throwing.
	 */
	private static String backupServerLog() {
		try {
			return Files.readString(BACKUP_SERVER_LOG);
		} catch (Exception e) {
			return "";
		}
	}
}
