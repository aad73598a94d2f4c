/*
 * Reads the channel's local address; any address other than an InetSocketAddress makes the cast
 * throw.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class IpUtil {
	public static String getLocalHost(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getAddress().getHostAddress();
	}

	public static int getLocalPort(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}
}
