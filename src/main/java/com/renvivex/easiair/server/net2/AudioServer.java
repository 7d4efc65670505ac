package com.renvivex.easiair.server.net2;

import com.renvivex.easiair.server.net.PackageDispatchHandler;
import com.renvivex.easiair.server.net.PackageFrameDecoder;

import io.netty.channel.socket.SocketChannel;

/**
 * The audio server of screen sharing: frames [int32 length][int32 timestamp][payload] go to the
 * sender's ScreenModule. getPort gives the bound port (0 while closed).
 */
public class AudioServer extends ServerChannelInitializer {

    private static volatile AudioServer instance;

    private AudioServer() {}

    public static AudioServer getInstance() {
        if (instance == null) {
            synchronized (AudioServer.class) {
                if (instance == null) {
                    instance = new AudioServer();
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
