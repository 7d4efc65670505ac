package com.renvivex.easiair.server.net2;

import com.renvivex.easiair.server.net.PackageDispatchHandler;
import com.renvivex.easiair.server.net.PackageFrameDecoder;

import io.netty.channel.socket.SocketChannel;

/**
 * The audio server of screen sharing: frames [int32 length][int32 timestamp][payload] go to the
 * sender's ScreenModule. Its state is the bound port (0 while closed).
 */
public class StatusManager extends ServerChannelInitializer {

    private static volatile StatusManager instance;

    private StatusManager() {}

    public static StatusManager getInstance() {
        if (instance == null) {
            synchronized (StatusManager.class) {
                if (instance == null) {
                    instance = new StatusManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected void initPipeline(SocketChannel channel) {
        // Package type 0 takes the frames from the audio pool (100 is video).
        channel.pipeline().addLast(new PackageFrameDecoder(0, 1024000, 0, 4, 4, 0));
        channel.pipeline().addLast(new PackageDispatchHandler());
    }
}
