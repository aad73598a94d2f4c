/*
 * Stores the CONNECT's client id as a channel attribute and answers with a CONNACK that is
 * accepted and has session-present set to false. Nothing else in the message is checked.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Handles CONNECT: keeps the client id on the channel and accepts every connection.
 */
public class ConnectProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(MqttMessage msg, Channel channel) {
		// The cast holds because the handler calls this only for CONNECT, which Netty's decoder
		// builds as an MqttConnectMessage.
		NettyAttrUtil.setClientId(channel, ((MqttConnectMessage) msg).payload().clientIdentifier());
		return NettyMqttUtil.createMqttConnAckMessage(MqttConnectReturnCode.CONNECTION_ACCEPTED, false);
	}

}
