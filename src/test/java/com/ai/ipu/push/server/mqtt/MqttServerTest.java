/*
 * One real server runs on a loopback port the system chooses, for the whole class. Paho clients,
 * plus one raw socket, check connect, ping, subscribe, publish, QoS 2, unsubscribe, held messages
 * and per-prefix topic responses. A handler added to the PublishProcesser logger collects message
 * texts into a shared list that some tests search. Each test uses its own topic names, because the
 * topic registry and the held-message store are static and keep state between tests.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.PublishProcesser;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledHeapByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MqttServerTest {
	/**
	 * Netty threads write to it while tests read it, hence a copy-on-write list. It is never
	 * cleared, so searches also see lines from earlier tests.
	 */
	private static final List<String> log = new CopyOnWriteArrayList<>();
	private static Channel server;

	@BeforeClass
	public static void start() throws Exception {
		server = MqttServer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Logger.getLogger(PublishProcesser.class.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only the text is kept; String.valueOf turns a null message into "null".
				log.add(String.valueOf(record.getMessage()));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	/**
	 * Each call opens a new connection. setTimeToWait bounds blocking Paho calls to five seconds,
	 * so a missing acknowledgement fails the test instead of hanging it.
	 */
	static MqttClient connect(String clientId) throws Exception {
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + MqttServer.getMqttPort(), clientId,
				new MemoryPersistence());
		client.setTimeToWait(5000);
		client.connect();
		return client;
	}

	static BlockingQueue<String> subscribe(MqttClient client, String... topics) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		for (String topic : topics) {
			// Each topic gets its own listener, and all listeners feed one queue as topic:payload
			// (for example "news:zero") in delivery order.
			client.subscribe(topic, (t, message) -> received.add(t + ":" + new String(message.getPayload())));
		}
		return received;
	}

	static String next(BlockingQueue<String> received) throws InterruptedException {
		// Returns null after five seconds without a message, which then fails the equality check
		// that follows.
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void connectPingAndDisconnect() throws Exception {
		// Hand-built packets over a plain socket exercise the decoder, handler and encoder without
		// any client library.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), MqttServer.getMqttPort())) {
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write(new byte[] { 0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 1, 'a' });
			assertArrayEquals(new byte[] { 0x20, 2, 0, 0 }, in.readNBytes(4));
			// Two rounds show that each request gets its own two-byte reply, not only the first
			// one.
			for (int i = 0; i < 2; i++) {
				out.write(new byte[] { (byte) 0xC0, 0 });
				assertArrayEquals(new byte[] { (byte) 0xD0, 0 }, in.readNBytes(2));
			}
			out.write(new byte[] { (byte) 0xE0, 0 });
			// A read of -1 means the server closed the connection.
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void subscribeGrantsEachQosInOrder() throws Exception {
		MqttClient client = connect("granted");
		int[] granted = client.subscribeWithResponse(new String[] { "grant-a", "grant-b" }, new int[] { 2, 0 })
				.getGrantedQos();
		assertArrayEquals(new int[] { 2, 0 }, granted);
		// Only this client's channel is in grant-a here, so its first member is that channel.
		// Finding it in grant-b shows one connection was registered under both topics.
		assertTrue(MqttEntityManager.getTopicEntitys().get("grant-b").contains(
				MqttEntityManager.getTopicEntitys().get("grant-a").iterator().next()));
		client.disconnect();
	}

	@Test
	public void publishReachesEverySubscriber() throws Exception {
		BlockingQueue<String> first = subscribe(connect("first"), "news");
		BlockingQueue<String> second = subscribe(connect("second"), "news");
		MqttClient publisher = connect("publisher");
		publisher.publish("news", "zero".getBytes(), 0, false);
		publisher.publish("news", "one".getBytes(), 1, false);
		// Each subscriber must get both publishes in the order they were sent.
		for (BlockingQueue<String> received : List.of(first, second)) {
			assertEquals("news:zero", next(received));
			assertEquals("news:one", next(received));
		}
		// The list is searched rather than indexed, because other tests also add lines.
		assertTrue(log.stream().anyMatch(line -> line.startsWith("###10###") && line.contains("###one###")));
	}

	@Test
	public void loggedPayloadCopyIsReleased() {
		List<ByteBuf> made = new ArrayList<>();
		// The allocator records every buffer it makes, and direct requests are routed to heap, so
		// every buffer drawn from the payload's allocator is counted.
		ByteBuf payload = new AbstractByteBufAllocator() {
			@Override
			protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
				ByteBuf buf = new UnpooledHeapByteBuf(this, initialCapacity, maxCapacity);
				made.add(buf);
				return buf;
			}

			@Override
			protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
				return newHeapBuffer(initialCapacity, maxCapacity);
			}

			@Override
			public boolean isDirectBufferPooled() {
				return false;
			}
		}.heapBuffer().writeBytes("copied".getBytes());
		// Topic "nobody" has no subscriber, and the server's own channel is passed as the client
		// channel.
		MqttPublishMessage message = NettyMqttUtil.createMqttPublishMessage("nobody", 0, payload,
				MqttQoS.AT_MOST_ONCE, MqttMessageType.PUBLISH);
		new PublishProcesser().process(message, server);
		// The test drops its own reference after process returns, as the handler's auto-release
		// would.
		message.release();
		// Three buffers means the payload plus two made while processing; each must end at
		// reference count 0.
		assertEquals(3, made.size());
		for (ByteBuf buf : made) {
			assertEquals(0, buf.refCnt());
		}
	}

	@Test
	public void qos2PublishCompletesAndIsDelivered() throws Exception {
		BlockingQueue<String> subscriber = subscribe(connect("exact"), "exact");
		// Paho's QoS 2 publish returns only after the whole exchange completes, so reaching the
		// next line also covers the PUBCOMP the server sends in reply to PUBREL.
		connect("exactly").publish("exact", "two".getBytes(), 2, false);
		assertEquals("exact:two", next(subscriber));
	}

	@Test
	public void unsubscribedChannelLeavesTheTopic() throws Exception {
		MqttClient client = connect("leaving");
		subscribe(client, "left");
		// Paho's unsubscribe waits for the UNSUBACK, so the server has already removed the
		// channel. The emptied group stays in the registry, so get below does not return null.
		client.unsubscribe("left");
		// Paho drops messages for a filter it has unsubscribed, so the server's side is checked.
		assertTrue(MqttEntityManager.getTopicEntitys().get("left").isEmpty());
	}

	@Test
	public void heldMessageGoesOnceToNextSubscriber() throws Exception {
		MqttClient publisher = connect("holder");
		// Nobody is subscribed to "vacant" yet, so this QoS 1 message is held instead of dropped.
		publisher.publish("vacant", "held".getBytes(), 1, false);
		BlockingQueue<String> first = subscribe(connect("late"), "vacant");
		assertEquals("vacant:held", next(first));
		// A delivered queue is removed from the store, so the second subscriber's first message
		// must be "after", not "held" again.
		BlockingQueue<String> second = subscribe(connect("later"), "vacant");
		publisher.publish("vacant", "after".getBytes(), 0, false);
		assertEquals("vacant:after", next(second));
	}

	@Test
	public void mappedPrefixGoesToItsResponse() throws Exception {
		// The client subscribes to both a mapped and an unmapped topic. Mapped publishes must not
		// reach it, so its first message later must be "unmapped:e".
		BlockingQueue<String> subscriber = subscribe(connect("mapped"), "mapped-1", "unmapped");
		MqttClient publisher = connect("mapper");
		publisher.publish("mapped-1", "a".getBytes(), 1, false);
		publisher.publish("mapped-1", "b".getBytes(), 1, false);
		assertEquals("mapped-1", next(RecordingResponse.topics));
		assertEquals("mapped-1", next(RecordingResponse.topics));
		// One instance for two publishes shows that a prefix's response object is created once and
		// reused.
		assertEquals(1, RecordingResponse.instances.get());

		publisher.publish("broken-1", "c".getBytes(), 1, false);
		// The broken- prefix is expected to produce an error log line ending with that text, and
		// the same publisher keeps working afterwards.
		assertTrue(log.stream().anyMatch(line -> line.endsWith(" topic定制化异常")));

		// A topic with no mapped prefix goes to the default response. After the finally block sets
		// it to null, the last check expects ordinary delivery to subscribers again.
		TopicResponseManager.setDefaultTopicResponse(new RecordingResponse());
		try {
			publisher.publish("plain", "d".getBytes(), 0, false);
			assertEquals("plain", next(RecordingResponse.topics));
		} finally {
			TopicResponseManager.setDefaultTopicResponse(null);
		}
		publisher.publish("unmapped", "e".getBytes(), 0, false);
		assertEquals("unmapped:e", next(subscriber));
	}

	/**
	 * instances counts every construction, so the check for 1 above must run before the test
	 * builds its own instance for the default.
	 */
	public static class RecordingResponse implements ITopicResponse {
		static final AtomicInteger instances = new AtomicInteger();
		static final BlockingQueue<String> topics = new LinkedBlockingQueue<>();

		public RecordingResponse() {
			instances.incrementAndGet();
		}

		@Override
		public void doResponse(String topic, Channel channel, MqttPublishMessage message) {
			topics.add(topic);
			// The response owns the message it receives, so it releases it after recording the
			// topic.
			message.release();
		}
	}
}
