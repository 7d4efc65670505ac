package com.renvivex.easiair.server.net2;

import com.renvivex.capture.ScreenCapture;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.easiair.server.net.PackageEncoder;
import com.renvivex.easiair.server.util.SystemUtil;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

/**
 * The video server of remote desktop: every sender connected to its port gets the TV's encoded
 * screen as frames [int32 length][int32 timestamp][H.264]. Started and stopped by
 * ScreenMirroringService; its state is the bound port (0 while closed).
 */
public class MirroringManager extends ServerChannelInitializer {

    private static volatile MirroringManager instance;

    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    /** The capture whose drawer thread has been started; one capture is shared by all senders. */
    private ScreenCapture capture;

    private MirroringManager() {}

    public static MirroringManager getInstance() {
        if (instance == null) {
            synchronized (MirroringManager.class) {
                if (instance == null) {
                    instance = new MirroringManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected void initPipeline(SocketChannel channel) {
        channels.add(channel);
        channel.pipeline().addLast(new PackageEncoder());
    }

    public synchronized void startCapture(ScreenCapture screenCapture) {
        if (capture != screenCapture) {
            capture = screenCapture;
            screenCapture.startCapture();
        }
    }

    /**
     * Each channel gets its own pooled frame, because PackageEncoder returns the frame to the pool
     * once it is written.
     */
    public void send(byte[] data, int length, int timeStamp) {
        for (Channel channel : channels) {
            Frame frame = VideoFramePool.obtain();
            frame.setLength(length);
            frame.copyFrom(data);
            frame.setTimeStamp(timeStamp);
            channel.writeAndFlush(frame);
        }
    }

    public void closeChannels(String ip) {
        for (Channel channel : channels) {
            if (ip.equals(SystemUtil.getRemoteIp(channel))) {
                channel.close();
            }
        }
    }

    public void stop() {
        channels.close();
        release();
        synchronized (this) {
            capture = null;
        }
    }
}
