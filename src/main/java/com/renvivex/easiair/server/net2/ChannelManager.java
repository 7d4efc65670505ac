/*
 * Tracks one open Netty channel per remote IP address and builds each accepted socket's pipeline.
 * `initPipeline` installs a read-idle timer, a frame decoder and a `VideoHandler` on every new
 * connection. `addChannel` and `removeChannel` keep the IP-keyed map in step with live
 * connections. `closeChannelById` and the private `disconnect` remove an entry and close its
 * channel. One shared instance holds the map, so every caller sees the same set of connections.
 */
package com.renvivex.easiair.server.net2;

import com.renvivex.easiair.server.net.PackageFrameDecoder;
import com.renvivex.easiair.server.net.VideoHandler;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import io.netty.channel.Channel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager extends ServerChannelInitializer {

    /**
     * Declared volatile so the double-checked locking in `getInstance` never hands out a partly
     * built instance.
     */
    private static volatile ChannelManager instance;

    /**
     * Keyed by the remote IP from `SystemUtil.getRemoteIp`, so at most one channel per address is
     * kept.
     */
    private ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<>();

    private ChannelManager() {}

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected void initPipeline(SocketChannel channel) {
        // Handlers run in insertion order. The idle handler with a 5-second reader timeout comes
        // first so it sees all inbound traffic; writer and all-idle checks are off (0). Fresh
        // handler instances are made for each channel.
        channel.pipeline().addLast(new IdleStateHandler(5, 0, 0));
        channel.pipeline().addLast(new PackageFrameDecoder(100, 1024000,
            0, 4, 4, 0));
        channel.pipeline().addLast(new VideoHandler());
    }

    public void addChannel(Channel channel) {
        String ip = SystemUtil.getRemoteIp(channel);
        // A new connection from an IP that already has an entry replaces it: the older channel is
        // removed and closed before the new one is stored.
        if (channels.containsKey(ip)) {
            disconnect(channels.remove(ip));
        }

        // `containsValue` scans every entry, so this costs time linear in the number of tracked
        // channels.
        if (!channels.containsValue(channel)) {
            Logger.warn(LOG_TAG, "addChannel: " + channel.id());
            channels.put(ip, channel);
        }
    }

    public void removeChannel(Channel channel) {
        // The map key is recomputed from the channel's remote IP. This relies on `getRemoteIp`
        // returning the same string as when the channel was added.
        if (channels.containsValue(channel)) {
            Logger.warn(LOG_TAG, "removeChannel: " + channel.id());
            channels.remove(SystemUtil.getRemoteIp(channel));
        }
    }

    public void closeChannelById(String id) {
        // The id is looked up as a map key, and `addChannel` fills the keys with remote IPs.
        if (channels.containsKey(id)) {
            disconnect(channels.remove(id));
        }
    }

    private void disconnect(Channel channel) {
        if (channel != null) {
            Logger.warn(LOG_TAG, "disconnectChannel " + channel.id());
            channel.close();
        }
    }
}
