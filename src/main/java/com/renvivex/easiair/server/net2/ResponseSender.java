package com.renvivex.easiair.server.net2;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.connection.StatusListener;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.HeartbeatModule;
import com.renvivex.easiair.server.net.CommandDecoder;
import com.renvivex.easiair.server.net.CommandEncoder;
import com.renvivex.easiair.server.net.CommandHandler;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import io.netty.channel.Channel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The command server: accepts the senders' TCP connections, keeps one channel per sender IP and
 * sends messages to them. Its state is the bound port (0 while closed).
 */
public class ResponseSender extends ServerChannelInitializer {

    /**
     * Frames are [int32 body length][16 header bytes][body], see SWSTProtocolSdk's native side.
     */
    private static final int MAX_FRAME_LENGTH = 1 << 20;
    private static final int HEADER_LENGTH = 16;

    private static volatile ResponseSender instance;

    private final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<>();

    private ResponseSender() {}

    public static ResponseSender getInstance() {
        if (instance == null) {
            synchronized (ResponseSender.class) {
                if (instance == null) {
                    instance = new ResponseSender();
                }
            }
        }
        return instance;
    }

    @Override
    protected void initPipeline(SocketChannel channel) {
        channel.pipeline().addLast(new IdleStateHandler(HeartbeatModule.heartbeatLimit, 0, 0));
        channel.pipeline().addLast(new CommandDecoder(MAX_FRAME_LENGTH, 0, 4, HEADER_LENGTH, 0));
        channel.pipeline().addLast(new CommandEncoder());
        channel.pipeline().addLast(new CommandHandler());
    }

    public void openSocket() {
        start();
    }

    /**
     * Makes this listener the only one.
     */
    public void setSocketListener(StatusListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void addSocketListener(StatusListener listener) {
        addStatusListener(listener);
    }

    /**
     * A new connection from an IP already known replaces (and closes) the old one.
     */
    public void addChannel(Channel channel) {
        Channel old = channels.put(SystemUtil.getRemoteIp(channel), channel);
        if (old != null && old != channel) {
            old.close();
        }
    }

    /**
     * Drops the sender's channel and tells the app that the sender has gone.
     */
    public void removeChannel(Channel channel) {
        String ip = SystemUtil.getRemoteIp(channel);
        if (channels.remove(ip, channel)) {
            EventBus.getInstance().post(new Event(ConnectHandler.ACTION_CLIENT_DISCONNECT), ip, true);
        }
    }

    public void closeChannel(Channel channel) {
        Logger.warn(LOG_TAG, "closeChannel " + channel.id());
        channel.close();
    }

    public void send(String ip, Object message) {
        Channel channel = ip == null ? null : channels.get(ip);
        if (channel == null) {
            Logger.warn(LOG_TAG, "send: no channel for " + ip + ", " + message);
            return;
        }
        channel.writeAndFlush(message);
    }

    public void broadcast(Message message) {
        for (Channel channel : channels.values()) {
            channel.writeAndFlush(message);
        }
    }

    /**
     * Closes every sender's connection so that each connects again under the new settings.
     */
    public void notifyConfigChanged() {
        closeAll();
    }

    /**
     * The network went away: the senders' connections are closed, the server keeps its port.
     */
    public void reset() {
        closeAll();
    }

    @Override
    public void release() {
        closeAll();
        super.release();
    }

    private void closeAll() {
        for (Channel channel : channels.values()) {
            channel.close();
        }
    }
}
