/*
 * Answers an MQTT SUBSCRIBE. Each requested topic is registered for the channel through
 * MqttEntityManager and granted the QoS the client asked for. A SUBACK carrying the request's
 * message id and the granted list is then returned for the caller to send.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class SubscribeProcesser implements IMqttProcesser {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);
	
	@Override
	public MqttMessage process(MqttMessage message, Channel channel) {
		MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
		
		List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();
		
		List<Integer> grantedQoSLevels = new ArrayList<>(topicFilters.size());
		if (topicFilters != null) {
			for (MqttTopicSubscription topicSubscription : topicFilters) {
				// Granted levels are added in request order, which is the order the SUBACK codes
				// must follow, and each requested QoS is granted unchanged.
				grantedQoSLevels.add(topicSubscription.qualityOfService().value());
				String topic = topicSubscription.topicName();
				MqttEntityManager.registerTopic(channel, topic);
			}
		}
		
		MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);

		// 日志记录
		ConcurrentMap<String, TopicEntity> topicMap = MqttEntityManager.getTopicEntitys();
		// Logs whenever the total number of registered topics is a multiple of 1000, including
		// when the map is empty; for example 3000 logs and 3001 does not.
		if (null != topicMap && (topicMap.size() % 1000 == 0)) {
			log.info("###12###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###"
					+ topicMap.size() + "###" + System.currentTimeMillis());
		}
		
		// 相应处理
		com.ai.ipu.push.server.b.b qosSendMsg = com.ai.ipu.push.server.b.c.getQosSendMsg();
		// An exception from this call is printed and does not stop the SUBACK from being returned.
		try {
			qosSendMsg.g(channel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return NettyMqttUtil.createMqttSubAckMessage(msg, payload);
	}

}
