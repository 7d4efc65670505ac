/*
 * Bridges an app and the MCU power service. Once initService has fetched IPowerService from the
 * IMcuService, the post methods send power requests as an action constant plus a Bundle, tagged
 * with McuMailboxes.getID(). Replies come back through mServiceCallback, which unpacks each Bundle
 * and calls the matching AbsPowerCallback hook, and mReceiver is a second inbound path for the
 * backlight-control broadcast. Both the receiver and the service callback are registered only when
 * a callback was passed in, and release undoes both under the same conditions. Until initService
 * stores a service, and after clearService, every service-based post does nothing, while the two
 * screen broadcasts work regardless.
 */
package com.renvivex.libmcuservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IPowerService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IPowerConstants;

/**
 * MCU电源状态管理
 * <p/>
 */
public class PowerBox extends AbstractMailbox {
    private static final String TAG = "PCStateBox";

    /**
     * Registers mReceiver and sends the screen broadcasts; keeping it here means release
     * unregisters through the same context that registered.
     */
    private Context mContext;
    /**
     * Null until initService succeeds and again after clearService; every post that talks to the
     * MCU checks it first and otherwise drops the request silently.
     */
    private IPowerService mService;
    /**
     * May be null; then neither mReceiver nor mServiceCallback is ever registered, so their
     * unguarded calls on mCallback are never reached.
     */
    private AbsPowerCallback mCallback;

    /**
     * Turns the backlight-control broadcast into onBacklightControl; an intent without
     * KEY_BACKLIGHT_CONTROL is reported as true because of the default. It runs on the main
     * thread, since it is registered without a Handler.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.evrebex.newmcuto901.ACTION_BROADCAST_BACKLIGHT_CONTROL")) {
                boolean backlightOn = intent.getBooleanExtra("KEY_BACKLIGHT_CONTROL", true);
                mCallback.onBacklightControl(backlightOn);
            }
        }
    };

    /**
     * Called only from the constructor with a non-null callback; unregisterBroadcast must stay
     * paired with it, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evrebex.newmcuto901.ACTION_BROADCAST_BACKLIGHT_CONTROL");

        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregisterBroadcast() {
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Registering here means backlight events can arrive before initService connects the MCU
     * service.
     */
    PowerBox(Context context, AbsPowerCallback callback) {
        super();
        mContext = context;
        mCallback = callback;
        if (mCallback != null) {
            registerBroadcast();
        }
    }

    /**
     * Dispatches by feature code. Missing entries fall back to Bundle defaults (0 for getInt,
     * false for getBoolean), and codes not listed reach the empty default and are ignored.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {

        @Override
        public void onCallback(int feature, Bundle params) {
            switch (feature) {
                case IPowerConstants.ACTION_OUT_DETECT_PC_SLEEP:
                    // The same mcu_to_outside_value key carries the sleep count here and the
                    // power-off time in the power-control case.
                    int times = params.getInt("mcu_to_outside_value");
                    mCallback.onDetectPCSleep(times);
                    break;
                case IPowerConstants.ACTION_OUT_POWER_CONTROL:
                    // The two-argument getString makes a missing origin arrive as an empty string
                    // rather than null.
                    String origin = params.getString("KEY_POWEROFF_ORIGIN", "");
                    int powerOffTime = params.getInt("mcu_to_outside_value");
                    boolean isPress = params.getBoolean("KEY_POWER_CONTROL");
                    mCallback.onPowerControl(origin, powerOffTime, isPress);
                    break;
                case IPowerConstants.ACTION_OUT_DETECT_PC_CRASH:
                    mCallback.onDetectPCCrash();
                    break;
                case IPowerConstants.ACTION_OUT_REMOTE_SWITCH_CHANGED_BACK:
                    boolean on = params.getBoolean("KEY_REMOTE_SWITCH_CHANGED");
                    mCallback.onRemoteSwitchChange(on);
                    break;
                case IPowerConstants.ACTION_OUT_DETECT_PC_OFF:
                    mCallback.onDetectPCOff();
                    break;
                case IPowerConstants.ACTION_OUT_REMOTE_SS_BACK:
                    mCallback.onRemoteDummyStandbySwitch();
                    break;
                case IPowerConstants.ACTION_OUT_GET_SLEEPTIME:
                    mCallback.onGetProwiseSleepTime();
                    break;
                case IPowerConstants.ACTION_OUT_SET_SLEEPTIME:
                    int sleepTime = params.getInt("sleeptime");
                    mCallback.onSetProwiseSleepTime(sleepTime);
                    break;
                // Reads the switch as an int and maps only exactly 1 to true: 1 gives
                // onRemoteSwitchChange(true), while 0 or 2 give false. It uses the same key that
                // postRemoteSwitchChange writes.
                case 12:
                    boolean isOn = params.getInt("KEY_REMOTE_DUMMY_SWITCH") == 1;
                    mCallback.onRemoteSwitchChange(isOn);
                    break;
                case IPowerConstants.ACTION_OUT_RESET_ROUTER_START:
                    mCallback.onResetAP();
                    break;
                // ACTION_POWER_STATE is used both inbound here and outbound in postPowerState,
                // with the same KEY_ACTION_POWER_STATE int key.
                case IPowerConstants.ACTION_POWER_STATE:
                    int state = params.getInt("KEY_ACTION_POWER_STATE");
                    mCallback.onDetectPowerState(state);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * If registerCallback throws after the assignment, mService stays set, so posts still go out
     * but no events will be delivered.
     */
    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getPowerService();
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void onWorkDone() {
    }

    /**
     * Mirrors the constructor and initService: the receiver is unregistered whenever a callback
     * was given, and the service callback only while a service is held.
     */
    @Override
    protected void release() {
        if (mCallback != null) {
            unregisterBroadcast();
            if (mService != null) {
                try {
                    mService.unregisterCallback(mServiceCallback);
                } catch (RemoteException e) {
                    RLog.e(TAG, e);
                }
            }
        }
    }

    /**
     * Only drops the reference; unregistering mServiceCallback is left to release.
     */
    @Override
    protected void clearService() {
        mService = null;
    }

    /**
     * Sends an empty Bundle; the action constant alone carries the request, as in the other
     * close-system posts.
     */
    public void postCloseSystem() {
        if (mService != null) {
            try {
                Bundle params = new Bundle();
                mService.sendMessage(McuMailboxes.getID(), IPowerConstants.ACTION_IN_CLOSE_SYSTEM, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postCloseWithPCOn() {
        if (mService != null) {
            try {
                Bundle params = new Bundle();
                mService.sendMessage(McuMailboxes.getID(),
                        IPowerConstants.ACTION_IN_CLOSE_SYSTEM_WITH_PC_ON, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }

        }
    }

    /**
     * Goes out through mContext.sendBroadcast rather than the MCU service, so it works even while
     * mService is null.
     */
    public void postShutdownScreen() {
        Intent intent = new Intent("com.evrebex.newmcuto901.ACTION_ACTION_SHUTDOWN_SCREEN");
        mContext.sendBroadcast(intent);
    }

    public void postWakeupScreen() {
        Intent intent = new Intent("com.evrebex.newmcuto901.ACTION_WAKEUP_SCREEN");
        mContext.sendBroadcast(intent);
    }

    public void postCloseWithPCOnInPC() {
        if (mService != null) {
            try {
                Bundle params = new Bundle();
                mService.sendMessage(McuMailboxes.getID(),
                        IPowerConstants.ACTION_IN_CLOSE_SYSTEM_WITH_PC_ON_AND_IN_PC_CHANNEL, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * The origin uses the same KEY_POWEROFF_ORIGIN key that onCallback reads for
     * ACTION_OUT_POWER_CONTROL.
     */
    public void postPressPower(String origin, int timerTime) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putString("KEY_POWEROFF_ORIGIN", origin);
            params.putInt("KEY_SHUTDOWN_TIMER_TIME", timerTime);

            try {
                mService.sendMessage(McuMailboxes.getID(),
                        IPowerConstants.ACTION_IN_PRESS_POWER, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Same action as the two-argument overload, plus the intercept flag; that overload omits the
     * flag entry entirely rather than sending false.
     */
    public void postPressPower(String origin, int timerTime, boolean interceptShutDown) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putBoolean("kEY_INTERCEPT_SHUTDOWN", interceptShutDown);
            params.putString("KEY_POWEROFF_ORIGIN", origin);
            params.putInt("KEY_SHUTDOWN_TIMER_TIME", timerTime);

            try {
                mService.sendMessage(McuMailboxes.getID(),
                        IPowerConstants.ACTION_IN_PRESS_POWER, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Writes the switch as an int under KEY_REMOTE_DUMMY_SWITCH, the key that the raw feature 12
     * case reads back and compares with 1.
     */
    public void postRemoteSwitchChange(int remoteSwitch) {
        if (mService != null) {
            try {
                Bundle params = new Bundle();
                params.putInt("KEY_REMOTE_DUMMY_SWITCH", remoteSwitch);
                mService.sendMessage(McuMailboxes.getID(), IPowerConstants.ACTION_IN_REMOTE_SWITCH_CHANGED, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postWakeupActiveSourceChange(boolean show) {
        if (mService != null) {
            try {
                Bundle params = new Bundle();
                params.putBoolean("KEY_WAKEUP_ACTIVE_SOURCE_SWITCH", show);
                mService.sendMessage(McuMailboxes.getID(), IPowerConstants.ACTION_IN_WAKEUP_ACTIVE_SOURCE_SWITCH, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postPowerState(int state) {
        if (mService != null) {
            try {
                Bundle params = new Bundle();
                params.putInt("KEY_ACTION_POWER_STATE", state);
                mService.sendMessage(McuMailboxes.getID(), IPowerConstants.ACTION_POWER_STATE, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Uses the same "sleeptime" key that the ACTION_OUT_SET_SLEEPTIME case reads.
     */
    public void postReplyCurrentSleepTime(int sleepTime) {
        if (mService != null) {
            try {
                Bundle params = new Bundle();
                params.putInt("sleeptime", sleepTime);
                mService.sendMessage(McuMailboxes.getID(), IPowerConstants.ACTION_IN_REPLY_SLEEPTIME, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Every hook has an empty body, so a subclass overrides only the events it cares about and the
     * others are dropped silently.
     */
    public abstract static class AbsPowerCallback {
        protected void onPowerControl(String origin, int timerTime, boolean on) {
        };

        protected void onBacklightControl(boolean control) {
        }

        protected void onDetectPCSleep(int time) {
        };

        protected void onDetectPCCrash() {
        };

        protected void onResetAP() {
        };

        protected void onRemoteSwitchChange(boolean on) {
        };

        protected void onRemoteDummyStandbySwitch() {
        };

        protected void onDetectPCOff() {
        };

        protected void onDetectPowerState(int state) {
        };

        protected void onGetProwiseSleepTime() {
        };

        protected void onSetProwiseSleepTime(int sleepTime) {
        };
    }

}
