/*
 * Connects to the MCU temperature service, sends temperature-status requests and hands the string
 * reply to an AbsTemperatureCallback. The listener is registered in initService only when a
 * callback was given, and it is removed in release while the service reference is still set.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.aidl.ITemperatureService;
import com.renvivex.libmcuservice.constant.ITemperatureConstants;

public class TemperatureBox extends AbstractMailbox {

    private static final String TAG = "TemperatureBox";

    private AbsTemperatureCallback mCallback;
    private ITemperatureService mService;

    /**
     * Package-private, so instances are created from within this package.
     */
    TemperatureBox (AbsTemperatureCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getTemperatureService();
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
        if (mCallback != null && mService != null) {
            try {
                mService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int code, Bundle bundle) {
            // Only the temperature-status code is handled; other codes pass through the switch
            // with no effect, and the hook runs on whatever thread invokes onCallback.
            switch (code) {
                case ITemperatureConstants.ACTION_OUT_RECEIVE_TEMPERATURE_STATUS:
                    // Bundle.getString returns null when the key is absent, so the callback can
                    // receive null.
                    String result = bundle.getString("KEY_RECEIVE_TEMPERATURE_STATUS");
                    mCallback.onTemperatureStatus(result);
                    break;
            }
        }
    };

    /**
     * Sends the request with an empty Bundle; if mService is not set, the request is dropped and
     * nothing is kept for later.
     */
    public void postGetTemperature() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        ITemperatureConstants.ACTION_IN_GET_TEMPERATURE_STATUS, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public static abstract class AbsTemperatureCallback {
        protected void onTemperatureStatus(String status) {
        }
    }
}
