package com.ai.ipu.push.server.topic.a;

import com.ai.ipu.push.server.b.c;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * The default response: pushes the payload at QoS 0 to every channel subscribed to the exact
 * topic. With no subscriber, a QoS 1 or 2 message is held for the next one.
 */
public class a implements ITopicResponse {

	@Override
	public void doResponse(String topic, Channel channel, MqttPublishMessage message) {
		TopicEntity topicEntity = MqttEntityManager.getTopicEntitys().get(topic);
		if (topicEntity != null && !topicEntity.isEmpty()) {
			// The group sends each channel its own duplicate and releases the message at the end.
			topicEntity.writeAndFlush(NettyMqttUtil.createMqttPublishMessage(topic, 0, message.payload(),
					MqttQoS.AT_MOST_ONCE, MqttMessageType.PUBLISH));
		} else if (message.fixedHeader().qosLevel() != MqttQoS.AT_MOST_ONCE) {
			c.getQosSendMsg().hold(topic, message);
		} else {
			message.release();
		}
	}

}
