/*
 * Receives system and access-point broadcasts and turns each into an EventBus event for the
 * session and connection handlers, or, after boot, into an activity launch. onReceive passes the
 * action through a fixed chain of handler methods. Each handler returns true when it recognizes
 * the action, which ends the chain. The actions they test do not overlap, so at most one handler
 * acts per broadcast. registerActions and unregisterActions pair up around the receiver's dynamic
 * registration.
 */
package com.renvivex.easiair.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.activity.MainActivity;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.log.Logger;

public class SWSTBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SWSTBroadcastReceiver";
    private static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";
    private static final String WIFI_AP_STATE_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    
    /**
     * The boot-completed action is not added to this filter, so registering through this method
     * never delivers it.
     */
    public void registerActions(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("com.renvivex.ap.STARTED");
        intentFilter.addAction("com.renvivex.ap.STOPPED");
        intentFilter.addAction("com.renvivex.ap.FAILED");
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        intentFilter.addAction(WIFI_AP_STATE_ACTION);
        context.registerReceiver(this, intentFilter);
    }
    
    public void unregisterActions(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "onReceive action:" + action);
        if (handleBootCompleted(context, action)) {
            return;
        }
        if (handleDateChanged(action)) {
            return;
        }
        if (handleScreenState(action)) {
            return;
        }
        if (handleApDeviceState(action)) {
            return;
        }
        if (handleLocaleChanged(action)) {
            return;
        }
        if (handleUserBackground(intent)) {
            return;
        }
        if (handleWifiApStateChanged(intent)) {
            return;
        }
    }

    /**
     * Reads the "wifi_state" extra, defaulting to 0. Value 10 posts the AP-stop event and 13 posts
     * the AP-started event, the same events the custom ap actions post. Any other value posts
     * nothing but still counts as handled.
     */
    private boolean handleWifiApStateChanged(Intent intent) {
        if (WIFI_AP_STATE_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra("wifi_state", 0);
            Logger.d(TAG, "onWifiApStateChanged state: " + state);
            if (state == 10) {
                EventBus.getInstance().post(new Event(ConnectHandler.ACTION_AP_STOP));
            } else if (state == 13) {
                EventBus.getInstance().post(new Event(ConnectHandler.ACTION_AP_STARTED));
            }
            return true;
        }
        return false;
    }

    /**
     * Moving the current user to the background posts the exit-app event to the main session.
     */
    private boolean handleUserBackground(Intent intent) {
        if (Intent.ACTION_USER_BACKGROUND.equals(intent.getAction())) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_EXIT_APP));
            return true;
        }
        return false;
    }

    private boolean handleLocaleChanged(String action) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_LOCALE_CHANGED));
            return true;
        }
        return false;
    }

    /**
     * STARTED posts AP-started, while STOPPED and FAILED both post AP-stop, so listeners see a
     * failed start as a stop.
     */
    private boolean handleApDeviceState(String action) {
        boolean matched = true;
        if ("com.renvivex.ap.STARTED".equals(action)) {
            Logger.d(TAG, "onAPDeviceChanged: ACTION_AP_STARTED");
            EventBus.getInstance().post(new Event(ConnectHandler.ACTION_AP_STARTED));
        } else if ("com.renvivex.ap.STOPPED".equals(action) ||
                "com.renvivex.ap.FAILED".equals(action)) {
            Logger.d(TAG, "onAPDeviceChanged: ACTION_AP_STOPPED");
            EventBus.getInstance().post(new Event(ConnectHandler.ACTION_AP_STOP));
        } else {
            matched = false;
        }
        return matched;
    }

    /**
     * On boot, launches MainActivity unless the "automatic_starting" preference is false; it
     * defaults to true, so an unset value still launches. FLAG_ACTIVITY_NEW_TASK is needed because
     * a receiver's context is not an activity.
     */
    private boolean handleBootCompleted(Context context, String action) {
        boolean matched = true;
        if (BOOT_COMPLETED_ACTION.equals(action)) {
            if (SharedPrefs.getBoolean("automatic_starting", true)) {
                Intent activityIntent = new Intent(context, MainActivity.class);
                activityIntent.setType(activityIntent.toString());
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
        } else {
            matched = false;
        }
        return matched;
    }

    private boolean handleDateChanged(String action) {
        if (Intent.ACTION_DATE_CHANGED.equals(action)) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_DATE_CHANGED));
            return true;
        }
        return false;
    }

    /**
     * Screen on and user present both post the windows-status event with 0, and screen off posts
     * it with 1, so listeners get a two-valued flag instead of the raw action.
     */
    private boolean handleScreenState(String action) {
        boolean matched = true;
        if (Intent.ACTION_SCREEN_ON.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)) {
            EventBus.getInstance().post(new Event(ConnectHandler.ACTION_WINDOWS_STATUS), 0);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            EventBus.getInstance().post(new Event(ConnectHandler.ACTION_WINDOWS_STATUS), 1);
        } else {
            matched = false;
        }
        return matched;
    }
}
