/*
 * Removes the channel from the group of each topic listed in the UNSUBSCRIBE and answers with an
 * UNSUBACK built from that message.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

/**
 * Handles UNSUBSCRIBE: the channel stops being a subscriber of each listed topic.
 */
public class UnsubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(MqttMessage message, Channel channel) {
		// The handler calls this only for UNSUBSCRIBE, so the cast matches.
		MqttUnsubscribeMessage msg = (MqttUnsubscribeMessage) message;
		for (String topic : msg.payload().topics()) {
			// A topic the channel never joined is simply skipped.
			MqttEntityManager.unregisterTopic(channel, topic);
		}
		return NettyMqttUtil.createMqttUnsubAckMessage(msg);
	}

}
