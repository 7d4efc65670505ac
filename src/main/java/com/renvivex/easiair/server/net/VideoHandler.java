/*
 * Receives video frames on a Netty channel and hands each one to the ScreenModule registered on
 * the bus under the sender's remote IP. It also keeps ChannelManager's channels in step with
 * channels becoming active and inactive.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.net2.ChannelManager;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

public class VideoHandler extends SimpleChannelInboundHandler<Object> {
    private static final String LOG_TAG = "VideoHandler";

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        Logger.e(LOG_TAG, "client active ip:" + SystemUtil.getRemoteIp(ctx.channel()) + "， channel id:" + ctx.channel().id());
        // Active channels are added to ChannelManager, and channelInactive removes the same
        // channel.
        ChannelManager.getInstance().addChannel(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx){
        Logger.e(LOG_TAG, "client inactive ip:" + SystemUtil.getRemoteIp(ctx.channel()) + "， channel id:" + ctx.channel().id());
        ChannelManager.getInstance().removeChannel(ctx.channel());
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // A reader-idle event only logs that no frame arrived and leaves the channel open.
            // Events that are not idle events go on to the next handler.
            if(((IdleStateEvent) evt).state().equals(IdleState.READER_IDLE)){
                Logger.e(LOG_TAG, "video no frame: " + SystemUtil.getRemoteIp(ctx.channel()));
            }

        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object obj) {
        String ip = SystemUtil.getRemoteIp(ctx.channel());
        if (obj instanceof Frame) {
            // Objects other than Frame, and frames from an IP with no ScreenModule, are dropped
            // without any log.
            ScreenModule screenModule = EventBus.getInstance().getModule(ScreenModule.class, ip);
            if (null != screenModule) {
                screenModule.onVideoReceive((Frame) obj);
            }
        }
    }

}
