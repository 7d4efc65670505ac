package com.renvivex.easiair.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.handler.MainSession;

/**
 * Tells the open media windows that the system volume changed, so their volume bars follow it.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getInstance().post(new Event(MainSession.ACTION_VOLUME_CHANGE));
    }
}
