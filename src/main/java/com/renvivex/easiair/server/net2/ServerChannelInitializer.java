/*
 * Base for the TCP servers: the same instance is both the server and the child handler of every
 * accepted socket, so initChannel runs once per connection and hands the pipeline to the subclass.
 * start binds asynchronously to a system-chosen port. The bind callback records the channel and
 * port under the instance lock, then tells the listeners outside it. Right after start, getPort
 * may still return 0 until that callback has run.
 */
package com.renvivex.easiair.server.net2;

import com.renvivex.easiair.server.connection.StatusListener;
import com.renvivex.log.Logger;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * TCP server on a free port. Subclasses build the pipeline of each accepted socket; listeners get
 * the bound port once the bind succeeds.
 */
public abstract class ServerChannelInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Uses the runtime class name, so a subclass such as AudioServer logs under its own name.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    /**
     * The bound port, 0 while no port is bound.
     */
    private volatile int port;

    /**
     * A copy-on-write set lets the event-loop thread iterate listeners while other threads add or
     * remove them; adding the same listener twice keeps one entry.
     */
    protected final Set<StatusListener> listeners = new CopyOnWriteArraySet<>();

    protected abstract void initPipeline(SocketChannel channel);

    @Override
    protected void initChannel(SocketChannel channel) {
        initPipeline(channel);
    }

    /**
     * Binds once; a second call does nothing until release().
     */
    public synchronized void start() {
        if (bossGroup != null) {
            return;
        }
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(this);
        // Remembers which group this bind belongs to, so a late callback can tell whether release,
        // or release followed by start, has run since.
        final EventLoopGroup boss = bossGroup;
        bootstrap.bind(0).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    int bound;
                    synchronized (ServerChannelInitializer.this) {
                        // If release cleared bossGroup, or a new start replaced it, this channel
                        // belongs to a dropped server: it is closed and no port is recorded.
                        if (bossGroup != boss) {
                            future.channel().close();
                            return;
                        }
                        serverChannel = future.channel();
                        port = ((InetSocketAddress) serverChannel.localAddress()).getPort();
                        // The local copy is what listeners get, even if release resets port before
                        // they run.
                        bound = port;
                    }
                    Logger.info(LOG_TAG, "listening on port " + bound);
                    for (StatusListener listener : listeners) {
                        listener.onStateChanged(bound);
                    }
                } else {
                    // On failure the groups stay set, so start returns early until release is
                    // called.
                    Logger.error(LOG_TAG, "bind failed", future.cause());
                }
            }
        });
    }

    public int getPort() {
        return port;
    }

    public void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Closes the server socket and its connections; start() binds again to a new port.
     */
    public synchronized void release() {
        if (serverChannel != null) {
            serverChannel.close();
            serverChannel = null;
        }
        if (bossGroup != null) {
            // Both groups are created together in start, so workerGroup is set whenever bossGroup
            // is.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            bossGroup = null;
            workerGroup = null;
        }
        port = 0;
    }
}
