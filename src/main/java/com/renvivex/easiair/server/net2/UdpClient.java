/*
 * Owns one UDP datagram socket, bound to an OS-chosen local port, for sending `Envelope` objects.
 * `start` builds the event loop and bootstrap and begins an asynchronous bind. When the bind
 * succeeds, the listener stores the channel and port and tells every registered `StatusListener`
 * the port number. `stop` undoes all of this and resets the port to -1, after which `start` can
 * run again. `send` silently drops envelopes until the bind has completed.
 */
package com.renvivex.easiair.server.net2;

import com.renvivex.easiair.server.device.Envelope;
import com.renvivex.easiair.server.connection.StatusListener;
import com.renvivex.easiair.server.net.UdpEncoder;
import com.renvivex.log.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

public class UdpClient {
    private static final String LOG_TAG = "UdpClient";

    private EventLoopGroup group;
    private Bootstrap bootstrap;
    /**
     * The current bind attempt; the completion callback compares against it to detect results that
     * arrived after a `stop` or restart.
     */
    private ChannelFuture bindFuture;
    private Channel channel;

    /**
     * -1 means no port is bound; `isBound` reads only this field.
     */
    private int port = -1;

    private Set<StatusListener> listeners = new HashSet<>();
    /**
     * Set as soon as the bind is requested, not when it completes, so a second `start` during a
     * pending bind returns early.
     */
    private boolean started;

    private UdpClient() {

    }

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    private static class SingletonHolder {
        private static final UdpClient INSTANCE = new UdpClient();
    }

    public static UdpClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static UdpClient getSingleton() {
        return getInstance();
    }

    public void start() {
        if (started) {
            return;
        }
        group = new NioEventLoopGroup();

        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new UdpEncoder());

        // Port 0 lets the OS choose a free ephemeral port; the real number is only known after the
        // bind completes.
        bindFuture = bootstrap.bind(0);
        bindFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                onComplete(future);
            }

            public void onComplete(ChannelFuture future) {
                // A bind that finishes after `stop` (`bindFuture` set to null) or after a restart
                // (a new future) belongs to no current session, so its channel is closed and
                // ignored.
                if (future != bindFuture) {
                    future.channel().close();
                    return;
                }
                if (future.isSuccess()) {
                    channel = future.channel();
                    storePort(future);
                    // Listeners run on the Netty event-loop thread that completed the bind, not on
                    // the thread that called `start`.
                    notifyListeners();
                } else {
                    Logger.debug(LOG_TAG, "channelFuture is not Success()");
                }
            }
        });
        started = true;
    }

    public void send(Envelope envelope) {
        if (channel != null) {
            channel.writeAndFlush(envelope);
        }
    }

    /**
     * Order matters: the channel is closed and the pending bind cancelled before the group is shut
     * down, and the fields are cleared so a late bind result fails the identity check.
     */
    public void stop() {
        Logger.info(LOG_TAG, "destroy");
        if (started) {
            if (channel != null) {
                channel.close();
            }
            if (bindFuture != null) {
                bindFuture.cancel(true);
            }
            channel = null;
            bindFuture = null;
            if (group != null) {
                group.shutdownGracefully();
            }
            port = -1;
            started = false;
        }
    }

    /**
     * @return 是否已经绑定了端口
     */
    public boolean isBound() {
        return port != -1;
    }


    protected void storePort(ChannelFuture future) {
        InetSocketAddress address = (InetSocketAddress) future.channel().localAddress();
        this.port = address.getPort();
    }

    private void notifyListeners() {
        for (StatusListener listener : listeners) {
            listener.onStateChanged(port);
        }
    }
}
