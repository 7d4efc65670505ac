/*
 * Sends hardware commands (backlight switch, RS232, LED logo, slide boot, mic status, person
 * identification state, distance checks) to the hardware service obtained from the MCU service. It
 * passes backlight and person-identification answers to an AbsHardwareCallback. Every post method
 * sends only when mService is set; with no service the request is dropped without logging or
 * retry. Each send puts its argument in a new Bundle under a fixed key and logs a RemoteException
 * instead of throwing it.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IHardwareService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IHardwareConstants;

public class HardwareBox extends AbstractMailbox {
    private static final String TAG = "HardwareBox";
    private AbsHardwareCallback mCallback;
    /**
     * Set by initService and nulled by clearService; every post method checks it first, so calls
     * made before connection or after clearService do nothing.
     */
    private IHardwareService mService;

    HardwareBox(AbsHardwareCallback pCallback) {
        mCallback = pCallback;
    }

    /**
     * Registered only when mCallback is non-null, so the switch uses it without a check; any other
     * action code is ignored.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int pAction, Bundle pData) throws RemoteException {
            switch (pAction) {
                // BLN switch result, boolean value in Bundle
                case IHardwareConstants.ACTION_OUT_SET_BLN_SWITCH:
                    // A missing key reads as false.
                    boolean value = pData.getBoolean("KEY_BLN_SWITCH_BACK");
                    mCallback.onBLNSwitch(value);
                    break;
                // person identification result, int value in Bundle
                case IHardwareConstants.ACTION_OUT_GET_IDENTIFICATION:
                    // A missing key gives 0.
                    int personNumber = pData.getInt("KEY_PERSON_IC", 0);
                    mCallback.onPersonIdentification(personNumber);
                    break;
            }
        }
    };

    @Override
    protected void initService(IMcuService iMcuService) {
        try {
            // If this throws, mService keeps its old value; if registerCallback throws instead,
            // mService is set but the callback is not registered. Either way the error is only
            // logged.
            mService = iMcuService.getHardwareService();
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void clearService() {
        mService = null;
    }

    @Override
    protected void onWorkDone() {

    }

    @Override
    protected void release() {
        // mService is not cleared here; clearService does that.
        if (mCallback != null && mService != null) {
            try {
                mService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * send msg: open backlight
     */
    public void postSetBLNOn() {
        // Same message as postSetBLNSwitch(true).
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BLN_SWITCH", true);
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_SET_BLN_SWITCH, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * send msg: close backlight
     */
    public void postSetBLNOff() {
        // Same message as postSetBLNSwitch(false).
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BLN_SWITCH", false);
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_SET_BLN_SWITCH, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }


    /**
     * send msg: open|close backlight
     *
     * @param enable is to know send boolean state  to mcu
     */
    public void postSetBLNSwitch(boolean enable) {
        // The request value goes under KEY_BLN_SWITCH, while the answer comes back as
        // ACTION_OUT_SET_BLN_SWITCH under KEY_BLN_SWITCH_BACK.
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BLN_SWITCH", enable);
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_SET_BLN_SWITCH, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }


    /**
     * send msg: open|close rs232
     */
    public void postSetRs232Switch(boolean onOff) {
        // Both directions share ACTION_IN_SET_RS232; the boolean under KEY_RS232_SWITCH picks on
        // or off.
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_RS232_SWITCH", onOff);
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_SET_RS232, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }


    /**
     * send msg: open|close led logo
     */
    public void postSetLedLogoSwitch(boolean onOff) {
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_LED_SWITCH", onOff);
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_SET_LED_LOGE, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }


    /**
     * send msg: open|close slide boot
     */
    public void postSetSlideBootSwitch(boolean onOff) {
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_SLIDE_BOOT", onOff);
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_SET_SLIDE_BOOT, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * send msg: get mic state
     */
    public void postGetMicStatus() {
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                // Because mic state here just related to command(key), we don't send anything in Bundle
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_GET_MIC_STATUS, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * send msg: get person ic state
     */
    public void postGetIdentificationState() {
        // Any answer comes back later through mServiceCallback as ACTION_OUT_GET_IDENTIFICATION,
        // not as a return value.
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                // Because person ic state here just related to command(key), we don't send anything in Bundle
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_GET_IDENTIFICATION, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * send msg: start check distance
     */
    public void postStartCheckDistance() {
        // Start and stop are separate actions with empty Bundles; stop is sent even if start never
        // was.
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_START_CHECK_DISTANCE, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * send msg: stop check distance
     */
    public void postStopCheckDistance() {
        if (mService != null) {
            try {
                Bundle bundle = new Bundle();
                mService.sendMessage(McuMailboxes.getID(), IHardwareConstants.ACTION_IN_STOP_CHECK_DISTANCE, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }


    /**
     * McuService Callback:
     * inherit abstract methods as required.
     * NOTE: runs on binder thread
     */
    public static abstract class AbsHardwareCallback {
        /**
         * Empty defaults; override only the answers needed.
         */
        protected void onBLNSwitch(boolean onOff) {
        }

        protected void onPersonIdentification(int number) {
        }
    }
}
