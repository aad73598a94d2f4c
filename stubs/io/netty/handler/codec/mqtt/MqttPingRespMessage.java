// Stand-in for the PINGRESP message class that NettyMqttUtil names and served Netty does not
// have: a plain MqttMessage with only a fixed header.
package io.netty.handler.codec.mqtt;

public class MqttPingRespMessage extends MqttMessage {
	public MqttPingRespMessage(MqttFixedHeader mqttFixedHeader) {
		super(mqttFixedHeader);
	}
}
