/*
 * Static state shared by every connection and processer. Subscribing adds a channel to the topic's
 * group, and unsubscribing removes it.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds the server's received-message counter and, per topic, the channels subscribed to it.
 */
public class MqttEntityManager {
	private static final MessageCounter messageCounter = new MessageCounter();
	private static final ConcurrentMap<String, TopicEntity> topicEntitys = new ConcurrentHashMap<>();

	public static MessageCounter getMessageCounter() {
		return messageCounter;
	}

	public static void registerTopic(Channel channel, String topic) {
		// computeIfAbsent creates the group atomically on the first subscription, so two channels
		// subscribing at once end up in the same group.
		topicEntitys.computeIfAbsent(topic, TopicEntity::new).add(channel);
	}

	public static void unregisterTopic(Channel channel, String topic) {
		// An unknown topic is a no-op. A known topic's group stays in the map even after it
		// becomes empty.
		TopicEntity topicEntity = topicEntitys.get(topic);
		if (topicEntity != null) {
			topicEntity.remove(channel);
		}
	}

	/**
	 * Returns the live map, so callers see later registrations.
	 */
	public static ConcurrentMap<String, TopicEntity> getTopicEntitys() {
		return topicEntitys;
	}
}
