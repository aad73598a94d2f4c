/*
 * Starts its own server and two PahoMqttClient instances, then checks what their callback prints
 * by capturing standard output. Stopping the server must make both clients report the lost
 * connection without writing anything to standard error. Both streams are global to the JVM, so
 * they are swapped only for this test and restored in finally.
 */
package com.ai.ipu.push.server.paho;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.push.server.mqtt.MqttServer;

import io.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PahoMqttClientTest {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private int count(String line) {
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// is the count of whole lines: "x⏎x⏎" split on "x⏎" gives three pieces, so the count is 2.
		return printed.toString(StandardCharsets.UTF_8).split(line + System.lineSeparator(), -1).length - 1;
	}

	private void await(String line, int times) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, then asserts the exact count, so
		// extra lines also fail.
		for (int i = 0; i < 50 && count(line) < times; i++) {
			Thread.sleep(100);
		}
		assertEquals(line, times, count(line));
	}

	@Test
	public void messageArrivesAndClientClosesWhenServerStops() throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
		try {
			Channel server = MqttServer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			String serverURI = "tcp://127.0.0.1:" + MqttServer.getMqttPort();
			new PahoMqttClient(serverURI, "receiver").subscribe("paho");
			new PahoMqttClient(serverURI, "sender").publish("paho", "hello", 1);
			await("接收消息内容:hello", 1);
			assertEquals(1, count("接收消息主题:paho"));
			assertEquals(1, count("接收消息质量:0"));

			server.close();
			// Both clients lose the connection; close() failing would print to standard error.
			await("服务端主动断开连接，关闭客户端连接", 2);
			assertEquals("", errors.toString(StandardCharsets.UTF_8));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}
}
