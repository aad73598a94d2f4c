/*
 * The client id lives as a channel attribute, so it ends with the connection. takeClientId only
 * reads it and returns null until it is set.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

public class NettyAttrUtil {
	private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

	public static void setClientId(Channel channel, String clientId) {
		channel.attr(CLIENT_ID).set(clientId);
	}

	public static String takeClientId(Channel channel) {
		return channel.attr(CLIENT_ID).get();
	}
}
