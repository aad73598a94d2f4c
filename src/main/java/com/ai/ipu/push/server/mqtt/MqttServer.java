/*
 * Netty serves MQTT here. A one-thread boss group accepts connections, and the worker group runs
 * each connection's pipeline of decoder, encoder and one shared handler. The handler dispatches
 * each decoded message by type to a processer and writes back any non-null reply. PUBREL, PINGREQ
 * and DISCONNECT are answered inside the handler itself. The bound port is kept in a static field,
 * so callers that bind port 0 can learn the real port.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.ConnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.PublishProcesser;
import com.ai.ipu.push.server.mqtt.processer.SubscribeProcesser;
import com.ai.ipu.push.server.mqtt.processer.UnsubscribeProcesser;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * The push server's start: an MQTT server on the configured port, or on the port given as the
 * first argument.
 */
public class MqttServer {
	/**
	 * Set by start from the bound channel; it is 0 until start runs, and each later start
	 * overwrites it.
	 */
	private static int mqttPort;

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PushConfig.getMqttPort();
		// Blocks main until the server channel closes.
		start(new InetSocketAddress(port)).closeFuture().sync();
	}

	/**
	 * Binds the server; closing the returned channel stops it and closes every client connection.
	 */
	public static Channel start(SocketAddress address) throws InterruptedException {
		// A single listening socket needs only one accepting thread; connections run on the worker
		// group.
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		// All connections share this one instance, which @Sharable permits, so the processers it
		// holds are shared by every client too.
		MqttServerHandler handler = new MqttServerHandler();
		Channel channel = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// Inbound bytes pass through the decoder before reaching the handler;
						// replies the handler writes pass back out through the encoder.
						ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, handler);
					}
				}).bind(address).sync().channel();
		// Reads the port actually bound, so binding port 0 gives the port the system chose rather
		// than 0.
		mqttPort = IpUtil.getLocalPort(channel);
		// The event loops are shut down only once the server channel closes, so closing the
		// returned channel also releases their threads.
		channel.closeFuture().addListener(future -> {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		});
		return channel;
	}

	public static int getMqttPort() {
		return mqttPort;
	}

	/**
	 * Hands each message on by its type and writes back what the processer returns.
	 */
	@Sharable
	static class MqttServerHandler extends SimpleChannelInboundHandler<MqttMessage> {
		private final IMqttProcesser connectProcesser = new ConnectProcesser();
		private final IMqttProcesser publishProcesser = new PublishProcesser();
		private final IMqttProcesser subscribeProcesser = new SubscribeProcesser();
		private final IMqttProcesser unsubscribeProcesser = new UnsubscribeProcesser();

		/**
		 * SimpleChannelInboundHandler releases msg after this returns, so a processer that keeps
		 * the message or its payload must retain it first.
		 */
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
			Channel channel = ctx.channel();
			MqttMessage reply = null;
			switch (msg.fixedHeader().messageType()) {
			case CONNECT:
				reply = connectProcesser.process(msg, channel);
				break;
			case PUBLISH:
				reply = publishProcesser.process(msg, channel);
				break;
			case PUBREL:
				// The PUBREL's variable header is reused, so the PUBCOMP carries the same packet
				// id the client sent.
				reply = MqttMessageFactory.newMessage(
						NettyMqttUtil.createMqttFixedHeader(MqttMessageType.PUBCOMP, msg.fixedHeader()),
						msg.variableHeader(), null);
				break;
			case SUBSCRIBE:
				reply = subscribeProcesser.process(msg, channel);
				break;
			case UNSUBSCRIBE:
				reply = unsubscribeProcesser.process(msg, channel);
				break;
			case PINGREQ:
				reply = NettyMqttUtil.getMqttPingRespMessage(msg);
				break;
			// No reply is sent; closing the channel also removes it from every topic group it
			// joined.
			case DISCONNECT:
				channel.close();
				break;
			// Any other type, such as a client's PUBACK, is ignored and gets no reply.
			default:
				break;
			}
			if (reply != null) {
				channel.writeAndFlush(reply);
			}
		}
	}
}
