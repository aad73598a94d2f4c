/*
 * Handles an incoming MQTT PUBLISH according to its QoS level. Each level counts the message, logs
 * it on every thousandth receipt or when logging is enabled, and hands a copy to the topic handler
 * chosen from the topic name. QoS 1 then replies with PUBACK and QoS 2 with PUBREC, both written
 * straight to the channel, so process returns null in every case. Handlers are looked up through
 * TopicActionConfig and TopicResponseManager, and the receive count is shared server-wide through
 * MqttEntityManager.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.UnsupportedEncodingException;

public class PublishProcesser implements IMqttProcesser {

	private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

	@Override
	public MqttMessage process(MqttMessage msg, Channel channel) {
		MqttQoS qos = msg.fixedHeader().qosLevel();
		// QoS values other than the three listed match no case, so nothing is counted or
		// dispatched and no reply is sent.
		switch (qos) {
		case AT_MOST_ONCE:// 不需要ack
			this.handleQos0(channel, msg);
			break;
		case AT_LEAST_ONCE:// puback
			this.handleQos1(channel, msg);
			break;
		case EXACTLY_ONCE:// pubrec
			this.handleQos2(channel, msg);
			break;
		}
		// Null tells the caller there is nothing to send; the QoS 1 acknowledgement has already
		// gone out through sendPubAck, and the QoS 2 PUBREC in handleQos2.
		return null;
	}

	private void handleQos0(Channel channel, MqttMessage msg) {
		MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		this.logPublish(channel, publishMessage);

		// 进入topic处理流程
		String topic = publishMessage.variableHeader().topicName();
		this.dispatchTopic(topic, channel, publishMessage);
	}

	private void logPublish(Channel channel, MqttPublishMessage publishMessage) {
		// The count is incremented before the check below, so the 1000th, 2000th and later
		// multiples are logged; for example a count of 2000 gives 2000 % 1000 == 0.
		MqttEntityManager.getMessageCounter().addAndGetReceiveCount();
		if (MqttEntityManager.getMessageCounter().getReceiveCount().intValue() % 1000 == 0
				|| PushConfig.getEnableLog()) {
			// transByteBufToString reads and advances the buffer it is given, so a copy is decoded
			// here and the original payload stays unread for dispatchTopic. The copy is released
			// in finally even when decoding fails.
			ByteBuf payloadCopy = publishMessage.payload().copy();
			try {
				log.info("###10###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###"
						+ MqttEntityManager.getMessageCounter().getReceiveCount() + "###"
						+ NettyMqttUtil.transByteBufToString(payloadCopy) + "###"
						+ System.currentTimeMillis());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} finally {
				payloadCopy.release();
			}
		}
	}

	private void dispatchTopic(String topic, Channel channel, MqttPublishMessage publishMessage) {
		try {
			String className;
			// Only the part before the first hyphen selects the handler, so "chat-42" looks up
			// "chat". A topic that starts with a hyphen (indexOf 0) or has no hyphen is looked up
			// whole.
			if (topic != null && topic.indexOf("-") > 0) {
				className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
			} else {
				className = TopicActionConfig.getClass(topic);
			}
			// A missing or empty class name falls back to the default handler; otherwise
			// TopicResponseManager builds the named handler or reuses a cached one.
			if (className == null || "".equals(className)) {
				ITopicResponse defaultTopicResponse = TopicResponseManager.getDefaultTopicResponse();
				if (defaultTopicResponse != null) {
					// Each handler gets its own copy of the message rather than the one the codec
					// delivered.
					defaultTopicResponse.doResponse(topic, channel, publishMessage.copy());
				}
			} else {
				ITopicResponse topicResponse = TopicResponseManager.getTopicResponse(className);
				if (topicResponse != null) {
					topicResponse.doResponse(topic, channel, publishMessage.copy());
				}
			}
		} catch (Exception e1) {
			// Any failure in lookup, class loading or the handler is logged with the server port
			// and swallowed, so for QoS 1 the PUBACK that follows is still attempted.
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e1);
		}
	}

	private void handleQos1(Channel channel, MqttMessage msg) {
		final MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		this.logPublish(channel, publishMessage);

		// 进入topic处理流程
		String topic = publishMessage.variableHeader().topicName();
		this.dispatchTopic(topic, channel, publishMessage);
		// PUBACK goes out only after dispatch returns and echoes the publish's message id; the
		// client id appears only in the error message.
		sendPubAck(NettyAttrUtil.takeClientId(channel), publishMessage.variableHeader().messageId(), channel);
	}

	private void handleQos2(Channel channel, MqttMessage msg) {
		// Counted, logged and dispatched as at QoS 0, then answered with PUBREC; the server's
		// handler answers the client's PUBREL with PUBCOMP.
		this.handleQos0(channel, msg);
		int messageId = ((MqttPublishMessage) msg).variableHeader().messageId();
		channel.writeAndFlush(new MqttMessage(NettyMqttUtil.createMqttFixedHeader(MqttMessageType.PUBREC),
				MqttMessageIdVariableHeader.from(messageId)));
	}

	private void sendPubAck(String clientId, int messageID, Channel channel) {
		log.info("sendPubAck invoked");
		MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false,
				0);
		MqttPubAckMessage pubAckMessage = new MqttPubAckMessage(fixedHeader,
				MqttMessageIdVariableHeader.from(messageID));
		try {
			// On a closed channel the exception built below is caught at once and only logged, so
			// the acknowledgement is dropped without reaching the caller.
			if (channel.isOpen()) {
				log.info(
						"PubAck header:" + pubAckMessage.fixedHeader().toString() + pubAckMessage.variableHeader().toString());
				channel.writeAndFlush(pubAckMessage);
			} else {
				throw new RuntimeException(String.format("Can't find a channel for client %s in  %s", clientId, channel));
			}
		} catch (Throwable t) {
			log.error(null, t);
		}
	}

}
