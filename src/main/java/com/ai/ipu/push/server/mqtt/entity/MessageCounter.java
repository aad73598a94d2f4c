/*
 * Counts received messages in a thread-safe way; the first addAndGetReceiveCount call returns 1.
 */
package com.ai.ipu.push.server.mqtt.entity;

import java.util.concurrent.atomic.AtomicLong;

public class MessageCounter {
	private final AtomicLong receiveCount = new AtomicLong();

	public long addAndGetReceiveCount() {
		return receiveCount.addAndGet(1);
	}

	public AtomicLong getReceiveCount() {
		return receiveCount;
	}
}
