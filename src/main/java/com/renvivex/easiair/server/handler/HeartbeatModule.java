/*
 * Keeps connections alive and closes stale ones. Heartbeat events send one shared message to the
 * named connection, and timeout events close the channel unless its remote IP is in the keep-alive
 * list. The start action adds an id to that list, and both the stop-airplay and remove-heartbeat
 * actions remove one.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.subscriber.BaseSubscriber;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

public class HeartbeatModule extends BaseSubscriber {

    private static final String actionPrefix = HeartbeatModule.class.getName() + ".";
    public static final int heartbeatLimit = 20;
    public static final String actionHeartbeat = actionPrefix + "action_heartbeat";
    public static final String actionTimeOut = actionPrefix + "action_time_out";
    public static final String actionStartAirplayAlive = actionPrefix + "action_start_airplay_alive";
    public static final String actionStopAirplayAlive = actionPrefix + "action_stop_airplay_alive";
    public static final String actionRemoveHeartbeatAlive = actionPrefix + "action_remove_heartbeat_alive";
    // Connections listed here are not closed when their heartbeat times out.
    private List<String> aliveIds = new ArrayList<>();
    /**
     * Built once and reused for every heartbeat send.
     */
    private Message heartbeatMessage = SystemUtil.newMessageWithBase(0, (byte) 0, (byte) 0);

    public HeartbeatModule(EventBus eventBus) {
        super(eventBus, actionHeartbeat, actionTimeOut, actionStartAirplayAlive,
                actionStopAirplayAlive, actionRemoveHeartbeatAlive);
    }

    @Override
    public void onAction(Event event, Object... args) {
        if (event == null) {
            return;
        }
        String action = event.getAction();
        // Comparing the constant with the action means a null action simply matches nothing.
        if (actionHeartbeat.equals(action)) {
            sendHeartbeat((String) args[0]);
        } else if (actionStartAirplayAlive.equals(action)) {
            startAlive((String) args[0]);
        } else if (actionStopAirplayAlive.equals(action)) {
            stopAlive((String) args[0]);
        } else if (actionRemoveHeartbeatAlive.equals(action)) {
            stopAlive((String) args[0]);
        } else if (event.equals(actionTimeOut)) {
            handleTimeOut((Channel) args[0]);
        }
    }

    private void handleTimeOut(Channel channel) {
        String ip = SystemUtil.getRemoteIp(channel);
        // The check uses the channel's remote IP, so only ids added in that exact string form keep
        // a connection open.
        if (!aliveIds.contains(ip)) {
            Logger.warn(TAG, "onHandleTimeOut: " + ip);
            ResponseSender.getInstance().closeChannel(channel);
        }
    }

    private void stopAlive(String aliveId) {
        // The list holds no duplicates because startAlive adds only absent ids, so one removal
        // clears an id.
        if (aliveIds.contains(aliveId)) {
            aliveIds.remove(aliveId);
        }
    }

    private void startAlive(String aliveId) {
        if (!aliveIds.contains(aliveId)) {
            aliveIds.add(aliveId);
        }
    }

    private void sendHeartbeat(String id) {
        ResponseSender.getInstance().send(id, heartbeatMessage);
    }

}
