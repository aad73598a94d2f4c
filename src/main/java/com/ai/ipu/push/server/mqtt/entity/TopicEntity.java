package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

/**
 * One topic, named by the group, and the channels subscribed to it. A closed channel leaves the
 * group by itself.
 */
public class TopicEntity extends DefaultChannelGroup {
	public TopicEntity(String topic) {
		super(topic, GlobalEventExecutor.INSTANCE);
	}
}
