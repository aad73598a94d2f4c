package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * Handles a PUBLISH on a topic. The message is the handler's own copy, to send on or release.
 */
public interface ITopicResponse {
	void doResponse(String topic, Channel channel, MqttPublishMessage message);
}
