package com.ai.ipu.push.server.config;

import java.util.Properties;

/**
 * Maps a topic prefix to the ITopicResponse class that handles it, read from
 * topic-action.properties on the class path.
 */
public class TopicActionConfig {
	private static final Properties config = PushConfig.load("topic-action.properties");

	public static String getClass(String prefix) {
		return config.getProperty(prefix);
	}
}
