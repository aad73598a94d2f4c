package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Handles one type of inbound message. A non-null result is written to the channel by the caller.
 */
public interface IMqttProcesser {
	MqttMessage process(MqttMessage msg, Channel channel);
}
