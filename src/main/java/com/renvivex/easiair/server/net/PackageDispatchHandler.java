/*
 * Inbound handler for the frame channel. Each decoded Frame is handed, as audio, to the
 * ScreenModule that the event bus holds for the sender's IP. Frames from an IP with no
 * ScreenModule, and any other message types, are dropped.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.util.SystemUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class PackageDispatchHandler extends SimpleChannelInboundHandler<Object> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        //业务消息分发
        String host = SystemUtil.getRemoteIp(ctx.channel());
        if (msg instanceof Frame) {
            ScreenModule screenModule = EventBus.getInstance().getModule(ScreenModule.class, host);
            if (screenModule != null) {
                Frame frame = (Frame) msg;
                screenModule.onAudioReceive(frame);
            }
        }
    }
}
