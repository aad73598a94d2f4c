/*
 * Static builders for the Netty MQTT messages used by the server's processors.
 * createMqttFixedHeader picks the flags and QoS for each message type, and the other methods
 * combine such a header with a message-id or publish variable header and a payload through
 * MqttMessageFactory. PINGRESP and DISCONNECT are built once and cached in static fields.
 * transByteBufToString turns a payload buffer into a UTF-8 string.
 */
package com.ai.ipu.push.server.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NettyMqttUtil {
	/**
	 * Disconnect消息是单例的
	 */
	private static MqttMessage DISCONNECT = null;
	/**
	 * pingresp消息是单例的
	 */
	private static MqttMessage PING_RESP = null;

	/**
	 * Ack and control types always get QoS 0 with no dup or retain flag; remaining length is
	 * copied from the request header, or 0 without one. PUBREL, SUBSCRIBE and UNSUBSCRIBE get QoS 1
	 * and keep dup, retain and length only when the request header has retain set. PUBLISH returns the
	 * request header unchanged, which is null if none was given.
	 */
	public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType, MqttFixedHeader reqFixedHeader) {
		switch (messageType) {
		case CONNECT:
		case CONNACK:
		case PUBACK:
		case PUBREC:
		case PUBCOMP:
		case SUBACK:
		case UNSUBACK:
		case PINGREQ:
		case PINGRESP:
		case DISCONNECT:
			if (reqFixedHeader == null) {
				return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
			} else {
				return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false,
						reqFixedHeader.remainingLength());
			}
		case PUBREL:
		case SUBSCRIBE:
		case UNSUBSCRIBE:
			// For example, a SUBSCRIBE header with retain false, or no header at all, yields dup
			// false, retain false and length 0, whatever dup flag the request carried.
			if (reqFixedHeader == null || !reqFixedHeader.isRetain()) {
				return new MqttFixedHeader(messageType, false, MqttQoS.AT_LEAST_ONCE, false, 0);
			} else {
				return new MqttFixedHeader(messageType, reqFixedHeader.isDup(), MqttQoS.AT_LEAST_ONCE,
						reqFixedHeader.isRetain(), reqFixedHeader.remainingLength());
			}
		case PUBLISH:
			return reqFixedHeader;
		}
		// Reached for a type not listed above, where the request header is returned as is.
		return reqFixedHeader;
	}

	public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType) {
		// Without a request header, ack and control types get remaining length 0.
		return createMqttFixedHeader(messageType, null);
	}

	public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode,
			boolean sessionPresent) {
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.CONNACK);
		MqttConnAckVariableHeader variableHeader = new MqttConnAckVariableHeader(returnCode, sessionPresent);
		// No payload is passed; the factory builds the CONNACK from the header plus the return
		// code and session-present flag.
		return (MqttConnAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
	}

	public static MqttMessage createMqttPingRespMessage(MqttMessage message) {
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.PINGRESP, message.fixedHeader());
		return MqttMessageFactory.newMessage(fixedHeader, null, null);
	}

	public static MqttMessage getMqttPingRespMessage(MqttMessage message) {
		// Built from the first message passed and reused afterwards; later arguments are ignored,
		// so every PINGRESP carries that first request's remaining length.
		if (PING_RESP == null) {
			PING_RESP = createMqttPingRespMessage(message);
		}
		return PING_RESP;
	}

	public static MqttMessage createMqttDisconnectMessage(MqttMessage message) {
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.DISCONNECT, message.fixedHeader());
		return MqttMessageFactory.newMessage(fixedHeader, null, null);
	}

	public static MqttMessage getMqttDisconnectMessage(MqttMessage message) {
		// Follows the same single-instance rule as PING_RESP: the first caller's message fixes the
		// header.
		if (DISCONNECT == null) {
			DISCONNECT = createMqttDisconnectMessage(message);
		}
		return DISCONNECT;
	}

	/*** QoS Message ***/

	public static MqttPubAckMessage createMqttPubAckMessage(MqttPublishMessage message) {
		// PUBACK echoes the publish's message id; QoS is forced to 0 and the remaining length is
		// taken from the publish header.
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.PUBACK, message.fixedHeader());
		MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader
				.from(message.variableHeader().messageId());
		return (MqttPubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
	}

	public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage message, MqttSubAckPayload payload) {
		// SUBACK uses a fresh header with length 0, and the granted QoS list in the payload comes
		// from the caller in request order.
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.SUBACK);
		MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader
				.from(message.variableHeader().messageId());
		return (MqttSubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
	}

	public static MqttUnsubAckMessage createMqttUnsubAckMessage(MqttUnsubscribeMessage message) {
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.UNSUBACK, message.fixedHeader());
		MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader
				.from(message.variableHeader().messageId());
		// The request's unsubscribed topic list is passed back as the payload, together with the
		// request's message id.
		List<String> topics = message.payload().topics();
		MqttUnsubscribePayload payload = new MqttUnsubscribePayload(topics);
		return (MqttUnsubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
	}

	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content) {
		// Defaults to QoS 0.
		return createMqttPublishMessage(topic, messageId, content, MqttQoS.AT_MOST_ONCE);
	}

	public static String transByteBufToString(ByteBuf payload) throws UnsupportedEncodingException {
		// The array is sized by the buffer's capacity, and readBytes advances the reader index, so
		// the buffer is consumed. Callers that still need it pass a copy, as PublishProcesser
		// does.
		byte[] byteArray = new byte[payload.capacity()];
		payload.readBytes(byteArray);
		return new String(byteArray, "UTF-8");
	}

	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content,
			MqttQoS qosLevel) {
		// Content is encoded with the platform default charset into an unpooled heap buffer.
		ByteBuf payload = Unpooled.buffer().writeBytes(content.getBytes());
		return createMqttPublishMessage(topic, messageId, payload, qosLevel, MqttMessageType.PUBLISH);
	}

	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, ByteBuf payload,
			MqttQoS qosLevel, MqttMessageType messageType) {
		// Dup and retain are always false here, and the message type comes from the caller rather
		// than being fixed to PUBLISH.
		MqttFixedHeader fixedHeader = new MqttFixedHeader(messageType, false, qosLevel, false, 0);
		MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, messageId);
		return (MqttPublishMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
	}
}
