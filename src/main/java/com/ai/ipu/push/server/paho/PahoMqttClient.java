package com.ai.ipu.push.server.paho;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An MQTT client of the push server that prints what arrives through ReceiveCallback.
 */
public class PahoMqttClient {

	private final MqttClient client;

	public PahoMqttClient(String serverURI, String clientId) throws MqttException {
		client = new MqttClient(serverURI, clientId, new MemoryPersistence());
		client.setCallback(new ReceiveCallback(this));
		client.connect();
	}

	public void subscribe(String topic) throws MqttException {
		client.subscribe(topic);
	}

	public void publish(String topic, String message, int qos) throws MqttException {
		client.publish(topic, message.getBytes(), qos, false);
	}

	/**
	 * Releases the client, disconnecting first when it is still connected.
	 */
	public void close() throws MqttException {
		if (client.isConnected()) {
			client.disconnect();
		}
		client.close();
	}

	/**
	 * Arguments: serverURI clientId topic [message [qos]]. Subscribes to the topic and publishes
	 * the message there when one is given; ends when the server drops the connection.
	 */
	public static void main(String[] args) throws MqttException {
		PahoMqttClient mqttClient = new PahoMqttClient(args[0], args[1]);
		mqttClient.subscribe(args[2]);
		if (args.length > 3) {
			mqttClient.publish(args[2], args[3], args.length > 4 ? Integer.parseInt(args[4]) : 0);
		}
	}
}
