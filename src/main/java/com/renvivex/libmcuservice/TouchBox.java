/*
 * Sends touch-panel commands to the MCU touch service and reports its replies through an
 * AbsTouchCallback. Every post method sends only while mService is set; a call made before
 * initService or after clearService is dropped, and a RemoteException is only logged. Commands
 * carry either an empty Bundle or a few typed extras, each sent with McuMailboxes.getID().
 * Incoming codes are mapped by a switch to callback hooks, and the listener is registered in
 * initService only when a callback exists.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.aidl.ITouchService;
import com.renvivex.libmcuservice.constant.ITouchConstants;

public class TouchBox extends AbstractMailbox {

    private static final String TAG = "TouchBox";
    private ITouchService mService;
    private AbsTouchCallback mCallback;

    TouchBox(AbsTouchCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            // If registerCallback throws, mService stays assigned without a listener, and the
            // error is only logged.
            mService = service.getTouchService();
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void clearService() {
        // After this, every post method is a no-op and release skips unregistering.
        mService = null;
    }

    @Override
    protected void onWorkDone() {

    }

    @Override
    protected void release() {
        // Unregisters only what initService could have registered: a callback was given and a
        // service is still held.
        if (mCallback != null && mService != null) {
            try {
                mService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Action-only command with an empty Bundle as payload; the enable, disable, AGC and PC-check
     * methods below follow the same pattern.
     */
    public void postResetTouchpad() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), ITouchConstants.ACTION_IN_RESET_TOUCHPAD, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postTouchEnable() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), ITouchConstants.ACTION_IN_TOUCH_ENABLE, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postTouchDisable() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), ITouchConstants.ACTION_IN_TOUCH_DISABLE, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * type is sent under remote_status without range checks.
     */
    public void postTouchForceSwitch(int type) {
        if (mService != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("remote_status", type);
            try {
                mService.sendMessage(McuMailboxes.getID(), ITouchConstants.ACTION_IN_TOUCH_REMOTE_SWITCH, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * toWhere is sent as a boolean under KEY_TOUCH_TO_WHERE.
     */
    public void postSetTouchSwitch(boolean toWhere) {
        if (mService != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("KEY_TOUCH_TO_WHERE", toWhere);
            try {
                mService.sendMessage(McuMailboxes.getID(), ITouchConstants.ACTION_IN_SET_TOUCH_SWITCH, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postSetAgingTouch(boolean show) {
        // The try wraps the null check; show picks the ON or OFF action code, and neither carries
        // extras.
        try {
            if (mService != null) {
                if (show) {
                    mService.sendMessage(McuMailboxes.getID(),
                            ITouchConstants.ACTION_IN_SET_AGING_TOUCH_ON, new Bundle());
                } else {
                    mService.sendMessage(McuMailboxes.getID(),
                            ITouchConstants.ACTION_IN_SET_AGING_TOUCH_OFF, new Bundle());
                }
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    public void postSetTouchAGC() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        ITouchConstants.ACTION_IN_TOUCHPAD_AGC, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postCheckTouchInPC() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        ITouchConstants.ACTION_IN_CHECK_TOUCH_IN_PC, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * The four ints go into the four KEY_TOUCHPAD_LIGHT_ keys in argument order; the status-data
     * and raw-data methods below build the same Bundle and differ only in the action code.
     */
    public void postTouchPadHello(int lt, int rt, int rb, int lb) {
        if (mService != null) {
            try {
                Bundle ops = new Bundle();
                ops.putInt("KEY_TOUCHPAD_LIGHT_LT", lt);
                ops.putInt("KEY_TOUCHPAD_LIGHT_RT", rt);
                ops.putInt("KEY_TOUCHPAD_LIGHT_RB", rb);
                ops.putInt("KEY_TOUCHPAD_LIGHT_LB", lb);
                mService.sendMessage(McuMailboxes.getID(),
                        ITouchConstants.ACTION_IN_TOUCHPAD_LIGHT_HELLO, ops);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Same four-key Bundle as the hello command, sent with the status-data action.
     */
    public void postTouchPadStatusData(int lt, int rt, int rb, int lb) {
        if (mService != null) {
            try {
                Bundle ops = new Bundle();
                ops.putInt("KEY_TOUCHPAD_LIGHT_LT", lt);
                ops.putInt("KEY_TOUCHPAD_LIGHT_RT", rt);
                ops.putInt("KEY_TOUCHPAD_LIGHT_RB", rb);
                ops.putInt("KEY_TOUCHPAD_LIGHT_LB", lb);
                mService.sendMessage(McuMailboxes.getID(),
                        ITouchConstants.ACTION_IN_TOUCHPAD_LIGHT_STATUS_DATA, ops);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Same four-key Bundle again, sent with the raw-data action.
     */
    public void postTouchPadRawData(int lt, int rt, int rb, int lb) {
        if (mService != null) {
            try {
                Bundle ops = new Bundle();
                ops.putInt("KEY_TOUCHPAD_LIGHT_LT", lt);
                ops.putInt("KEY_TOUCHPAD_LIGHT_RT", rt);
                ops.putInt("KEY_TOUCHPAD_LIGHT_RB", rb);
                ops.putInt("KEY_TOUCHPAD_LIGHT_LB", lb);
                mService.sendMessage(McuMailboxes.getID(),
                        ITouchConstants.ACTION_IN_TOUCHPAD_LIGHT_RAW_DATA, ops);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int code, Bundle bundle) {
            // Hooks run on whatever thread invokes onCallback; codes not listed are ignored.
            switch (code) {
                // The literal code 1 triggers onTouchSet without reading the Bundle.
                case 1:
                    mCallback.onTouchSet();
                    break;
                case ITouchConstants.ACTION_OUT_TOUCH_STATUS:
                    // getBoolean returns false when the key is missing, which reaches the callback
                    // as disabled.
                    boolean enable = bundle.getBoolean("touch_status_back");
                    mCallback.onTouchEnable(enable);
                    break;
                case ITouchConstants.ACTION_OUT_TOUCH_REMOTE_SWITCH:
                    int remoteStatus = bundle.getInt("remote_status_back");
                    mCallback.onTouchRemoteSwitch(remoteStatus);
                    break;
                case ITouchConstants.ACTION_OUT_CHECK_TOUCH_IN_PC:
                    int check = bundle.getInt("checktouch_status_back");
                    mCallback.onCheckTouchInPC(check);
                    break;
                case ITouchConstants.ACTION_OUT_U73_GESTURE:
                    int gesture = bundle.getInt("gesture");
                    mCallback.onU73Gesture(gesture);
                    break;
                case ITouchConstants.ACTION_OUT_TOUCHPAD_LIGHT_HELLO:
                    // Both ints default to 0 if absent and are passed to onTouchPadLightHelloBack
                    // as dataType and value.
                    int type = bundle.getInt("touch_light_data_type");
                    int time = bundle.getInt("touch_light_collect_time");
                    mCallback.onTouchPadLightHelloBack(type, time);
                    break;
            }
        }
    };

    /**
     * Every hook is empty, so a subclass overrides only the replies it needs.
     */
    public static abstract class AbsTouchCallback {
        protected void onTouchSet() {

        }

        protected void onTouchEnable(boolean enable) {

        }

        protected void onTouchRemoteSwitch(int status) {

        }

        protected void onCheckTouchInPC(int status) {

        }

        protected void onU73Gesture(int gesture) {

        }

        protected void onTouchPadLightHelloBack(int dataType, int value) {

        }
    }
}
