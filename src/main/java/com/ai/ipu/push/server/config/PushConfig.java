/*
 * Reads push.properties once, when the class initializes. Each getter parses its value again on
 * every call. TopicActionConfig reuses the package-private load to read its own file.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The server's settings, read from push.properties on the class path.
 */
public class PushConfig {
	private static final Properties config = load("push.properties");

	static Properties load(String name) {
		Properties properties = new Properties();
		try (InputStream in = PushConfig.class.getClassLoader().getResourceAsStream(name)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	public static int getMqttPort() {
		return Integer.parseInt(config.getProperty("mqtt.port"));
	}

	public static boolean getEnableLog() {
		// parseBoolean returns true only for "true" in any letter case, so a missing key means
		// false.
		return Boolean.parseBoolean(config.getProperty("log.enable"));
	}
}
