/*
 * Inbound TCP handler that tracks connections and routes decoded messages to event-bus modules.
 * When a channel becomes active it joins ResponseSender's pool; when it goes inactive it is
 * removed and its protocol parser key is released. A reader-idle event is dispatched as a
 * HeartbeatModule timeout carrying the channel. Each Message in an incoming array is logged and
 * routed by command type, either to a subscriber shared by all peers or to one registered under
 * the remote IP.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.subscriber.BaseSubscriber;
import com.renvivex.subscriber.NamedSubscriber;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.server.handler.AirplaySession;
import com.renvivex.easiair.server.handler.CommandModule;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.ControlledRemoteControlHandler;
import com.renvivex.easiair.server.handler.HeartbeatModule;
import com.renvivex.easiair.server.handler.ImageModule;
import com.renvivex.easiair.server.handler.RemoteControlHandler;
import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.handler.ScreenShareSession;
import com.renvivex.easiair.server.handler.VideoModule;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

public class CommandHandler extends SimpleChannelInboundHandler<Object> {

    private static final String TAG = "CommandHandler";

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        Logger.error(TAG, "client active ip:" + SystemUtil.getRemoteIp(ctx.channel()) + "， channel id:" + ctx.channel().id());
        //放到发送池中
        ResponseSender.getInstance().addChannel(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        Logger.error(TAG, "client inactive ip:" + SystemUtil.getRemoteIp(ctx.channel()) + "， channel id:" + ctx.channel().id());
        // Same key that CommandDecoder builds, so the parser state for this connection is dropped.
        SWSTProtocolSdk.release("tcp" + ctx.channel().id().asLongText());
        //从发送池中删除
        ResponseSender.getInstance().removeChannel(ctx.channel());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only READER_IDLE raises the timeout event. Writer-idle and all-idle states are swallowed
        // here and never passed on.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state().equals(IdleState.READER_IDLE)) {
                Logger.error(TAG, "timeout channel id:" + ctx.channel().id());
                //通知HeartbeatModule 移除未操作的的设备
                EventBus.getInstance().dispatch(
                        new Event(HeartbeatModule.actionTimeOut), ctx.channel());
            }
        } else
            super.userEventTriggered(ctx, evt);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // Anything other than a Message array is dropped without logging.
        if (msg instanceof Message[]) {
            Message[] messages = (Message[]) msg;
            String remoteIp = SystemUtil.getRemoteIp(ctx.channel());
            for (Message message : messages) {
                if (message.getCommandType() == 0) {
                    Logger.info(TAG, "receiver ip:" + remoteIp + ", message:" + message.toString());
                } else {
                    Logger.verbose(TAG, "receiver ip:" + remoteIp + ", message:" + message.toString());
                }
                //分发器
                dispatchMessage(remoteIp, message);
            }
        }
    }


    /**
     * Type 2 and any type above 11 have no case and are dropped. Type 3 splits on command id: 101
     * and above go to RemoteControlHandler and lower ids to ControlledRemoteControlHandler, so id
     * 100 goes to the controlled handler. Types 6 and 7 both go to ScreenModule.
     */
    private void dispatchMessage(String remoteIp, Message message) {
        switch (message.getCommandType()) {
            case 0: {
                onHeartbeat(remoteIp);
                break;
            }
            case 1: {
                dispatchSingle(ConnectHandler.class, remoteIp, ConnectHandler.ACTION_COMMAND, message);
                break;
            }
            case 3: {
                if (message.getCommandId() >= 101) {
                    dispatchKeyed(RemoteControlHandler.class, remoteIp, RemoteControlHandler.ACTION_COMMAND, message);
                } else {
                    dispatchKeyed(ControlledRemoteControlHandler.class, remoteIp, ControlledRemoteControlHandler.ACTION_COMMAND, message);
                }
                break;
            }
            case 4: {
                dispatchKeyed(RemoteDesktopHandler.class, remoteIp, RemoteDesktopHandler.ACTION_COMMAND, message);
                break;
            }
            case 5:
                dispatchKeyed(AirplaySession.class, remoteIp, AirplaySession.ACTION_COMMAND, message);
                break;
            case 6: {
                dispatchKeyed(ScreenModule.class, remoteIp, ScreenModule.actionCommand, message);
                break;
            }
            case 7: {
                dispatchKeyed(ScreenModule.class, remoteIp, ScreenModule.actionCommand, message);
                break;
            }
            case 8: {
                dispatchKeyed(VideoModule.class, remoteIp, VideoModule.ACTION_COMMAND, message);
                break;
            }
            case 9: {
                dispatchKeyed(ImageModule.class, remoteIp, ImageModule.actionCommand, message);
                break;
            }
            case 10: {
                dispatchKeyed(ScreenShareSession.class, remoteIp, ScreenShareSession.ACTION_COMMAND, message);
                break;
            }
            case 11: {
                dispatchKeyed(CommandModule.class, remoteIp, CommandModule.actionCommand, message);
                break;
            }
        }
    }

    private void onHeartbeat(String remoteIp) {
        //通知心跳处理器，记录该连接设备
        EventBus.getInstance().dispatch(new Event(HeartbeatModule.actionHeartbeat), remoteIp);
    }


    /**
     * Registers the class without a key, so the remote IP travels as an event argument next to the
     * message.
     */
    private void dispatchSingle(Class<? extends BaseSubscriber> claz, String value, String action, Message message) {
        EventBus.getInstance().registerModule(claz);
        EventBus.getInstance().dispatch(new Event(action), value, message);
    }

    /**
     * Registers the class under the remote IP and sends the event to that same key, so peers are
     * kept apart by IP address, not by channel.
     */
    private void dispatchKeyed(Class<? extends NamedSubscriber> claz, String value, String action, Message message) {
        EventBus.getInstance().registerModule(claz, value);
        EventBus.getInstance().dispatch(new Event(action, value), message);
    }

}
