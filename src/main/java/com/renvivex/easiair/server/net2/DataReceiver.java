/*
 * Singleton that listens for UDP datagrams on a port the system picks, on a single event-loop
 * thread, and passes each datagram to UdpHandler. start and release share the instance lock;
 * release closes the channel, shuts the group down and resets the port, so a later start binds
 * again, usually to a different port.
 */
package com.renvivex.easiair.server.net2;

import com.renvivex.easiair.server.net.UdpHandler;
import com.renvivex.log.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

/**
 * UDP server for the control datagrams of senders that control the receiver; each datagram goes
 * to UdpHandler. Its state is the bound port (0 while closed).
 */
public class DataReceiver {
    private static final String LOG_TAG = "DataReceiver";

    private static volatile DataReceiver instance;

    private EventLoopGroup group;
    private Channel channel;
    /**
     * Volatile so getPort can read it without taking the lock that start and release hold.
     */
    private volatile int port;

    private DataReceiver() {}

    public static DataReceiver getInstance() {
        if (instance == null) {
            synchronized (DataReceiver.class) {
                if (instance == null) {
                    instance = new DataReceiver();
                }
            }
        }
        return instance;
    }

    public synchronized void start() {
        // The guard tests group, not channel, so after a failed bind the group stays set and start
        // does nothing until release.
        if (group != null) {
            return;
        }
        // One thread is enough for a single datagram channel.
        group = new NioEventLoopGroup(1);
        // Bound before returning, so the caller can report the port at once.
        ChannelFuture future = new Bootstrap().group(group)
                .channel(NioDatagramChannel.class)
                .handler(new UdpHandler())
                .bind(0).awaitUninterruptibly();
        if (future.isSuccess()) {
            channel = future.channel();
            // bind(0) let the system choose the port, so it is read back from the bound address.
            port = ((InetSocketAddress) channel.localAddress()).getPort();
        } else {
            Logger.error(LOG_TAG, "bind failed", future.cause());
        }
    }

    public int getPort() {
        return port;
    }

    public synchronized void release() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (group != null) {
            group.shutdownGracefully();
            group = null;
        }
        port = 0;
    }
}
