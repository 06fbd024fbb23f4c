/*
 * Integration test of `SpringStompWebSocketClient` against a STOMP broker at a fixed WebSocket
 * URL. One test connects and subscribes to a queue unique to the run. It sends with a receipt and
 * expects the receipt, the same map back, and only daemon heartbeat threads. The other test
 * expects `StompWebSocketConnectionException` when nothing listens on the target port.
 */
package com.seldevel.vmdkbackup.websocket.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.seldevel.vmdkbackup.websocket.client.impl.SpringStompWebSocketClient;
import com.seldevel.vmdkbackup.websocket.client.session.StompWebSocketSession;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs against RabbitMQ's web-stomp plugin on ws://localhost:15674/ws (see the README).
 */
class SpringStompWebSocketClientTest {

	private static final String BROKER = "ws://localhost:15674/ws";

	@Test
	void connectsSubscribesAndSendsWithReceipt() throws Exception {
		CountDownLatch connected = new CountDownLatch(1);
		// The callback is registered before `connect`, so the latch can count the connection
		// event.
		StompWebSocketSession session = SpringStompWebSocketClient.newClient().onConnection(event -> connected.countDown())
				.connect(BROKER);
		assertThat(connected.await(5, TimeUnit.SECONDS)).isTrue();

		// The nanosecond suffix gives each run its own queue, so messages left from earlier runs
		// are not received.
		String queue = "/queue/vmdkbackup-client-test-" + System.nanoTime();
		BlockingQueue<Map> received = new LinkedBlockingQueue<>();
		session.subscribe(queue, Map.class).onMessage((headers, payload) -> received.add(payload));
		// Subscribing waits for no receipt, so the pause gives the broker time to register the
		// subscription before the send.
		Thread.sleep(300);
		CountDownLatch receipt = new CountDownLatch(1);
		// `onReceived` fires when the broker's receipt for this send arrives.
		session.send(queue, Map.of("status", "running")).onReceived(receipt::countDown);

		assertThat(receipt.await(5, TimeUnit.SECONDS)).isTrue();
		assertThat(received.poll(5, TimeUnit.SECONDS)).isEqualTo(Map.of("status", "running"));
		// the heartbeat threads do not keep the process alive
		assertThat(Thread.getAllStackTraces().keySet()).filteredOn(t -> t.getName().startsWith("ThreadPoolTaskScheduler"))
				.isNotEmpty().allMatch(Thread::isDaemon);
	}

	@Test
	void connectToNothingThrowsConnectionException() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing it straight away leaves that port with no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertThatThrownBy(() -> SpringStompWebSocketClient.connectTo("ws://localhost:" + port + "/ws"))
				.isInstanceOf(StompWebSocketConnectionException.class);
	}
}
