package com.ai.ipu.push.server.b;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds QoS 1 and 2 messages per topic, in arrival order, until a channel subscribes to the topic.
 */
public class b {
	private final ConcurrentMap<String, Queue<MqttPublishMessage>> heldMessages = new ConcurrentHashMap<>();

	public void hold(String topic, MqttPublishMessage message) {
		heldMessages.computeIfAbsent(topic, k -> new ConcurrentLinkedQueue<>()).add(message);
	}

	/**
	 * Sends the channel, at QoS 0, every message held for a topic it subscribes to, and drops them.
	 */
	public void g(Channel channel) {
		for (String topic : heldMessages.keySet()) {
			TopicEntity topicEntity = MqttEntityManager.getTopicEntitys().get(topic);
			Queue<MqttPublishMessage> queue = null;
			if (topicEntity != null && topicEntity.contains(channel)) {
				queue = heldMessages.remove(topic);
			}
			while (queue != null && !queue.isEmpty()) {
				channel.writeAndFlush(NettyMqttUtil.createMqttPublishMessage(topic, 0, queue.poll().payload(),
						MqttQoS.AT_MOST_ONCE, MqttMessageType.PUBLISH));
			}
		}
	}
}
