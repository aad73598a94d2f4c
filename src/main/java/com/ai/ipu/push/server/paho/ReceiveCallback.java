/*
 * Paho client callback that prints to the console each message received on subscribed topics
 * (topic, QoS and payload) and each delivery completion. It closes the owning PahoMqttClient when
 * the connection is lost.
 */
package com.ai.ipu.push.server.paho;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ReceiveCallback implements MqttCallback {

	private PahoMqttClient mqttClient;

	public ReceiveCallback(PahoMqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	@Override
	public void connectionLost(Throwable cause) {
		System.out.println("服务端主动断开连接，关闭客户端连接");
		try {
			// A failure while closing is only printed; no reconnect is attempted here.
			mqttClient.close();// 释放资源
		} catch (Exception e) {
			System.err.println("连接重连异常:" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// subscribe后得到的消息会执行到这里面
		System.out.println("接收消息主题:" + topic);
		System.out.println("接收消息质量:" + message.getQos());
		// The payload bytes are decoded with the platform default charset.
		System.out.println("接收消息内容:" + new String(message.getPayload()));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		System.out.println("交付完成：" + token.isComplete());
	}
}
