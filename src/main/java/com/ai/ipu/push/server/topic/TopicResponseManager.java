/*
 * Static registry of topic handlers. getTopicResponse creates an ITopicResponse by reflection the
 * first time a class name is requested and returns the cached instance after that. A default
 * handler, replaceable through the setter, serves topics with no configured class.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.push.server.topic.a.a;
import com.ai.ipu.push.server.util.PushServerException;

import java.util.HashMap;
import java.util.Map;

public class TopicResponseManager {
	private static ITopicResponse defaultTopicResponse;
	private static Map<String, ITopicResponse> topicResponses = new HashMap<>();

	private TopicResponseManager() {
		// Throwing here also blocks instantiation attempted through reflection.
		throw new PushServerException("TopicResponseManager无法被实例化");
	}

	public static ITopicResponse getTopicResponse(String className) throws Exception {
		ITopicResponse topicResponse = topicResponses.get(className);
		if (null == topicResponse) {
			// The map is checked again inside the lock so that two threads that both missed create
			// only one instance per class name; a Class.forName failure propagates to the caller.
			synchronized (className) {
				if (null == topicResponses.get(className)) {
					Class<?> clazz = Class.forName(className);
					topicResponse = (ITopicResponse) InstanceManager.createBean(clazz);
					topicResponses.put(className, topicResponse);
				}
			}
		}
		return topicResponses.get(className);
	}

	public static ITopicResponse getDefaultTopicResponse() {
		if (null == defaultTopicResponse) {
			// Created on first use only when no default has been set earlier.
			defaultTopicResponse = new a();
		}
		return defaultTopicResponse;
	}

	public static void setDefaultTopicResponse(ITopicResponse defaultTopicResponse) {
		TopicResponseManager.defaultTopicResponse = defaultTopicResponse;
	}

}
