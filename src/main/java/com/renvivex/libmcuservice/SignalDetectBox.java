/*
 * Asks the MCU signal-detect service for a VGA signal check or a source list, and reports the VGA
 * check result to an AbsSignalDetectCallback. Requests go out only while initService has stored
 * mService. The single handled inbound feature reads one int from the Bundle.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.aidl.ISignalDetectService;
import com.renvivex.libmcuservice.constant.ISignalDetectConstants;

@Deprecated
public class SignalDetectBox extends AbstractMailbox {

    private static final String TAG = "SignalDetectBox";

    private ISignalDetectService mService;
    private AbsSignalDetectCallback mCallback;

    SignalDetectBox(AbsSignalDetectCallback callback) {
        super();
        mCallback = callback;
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {

        @Override
        public void onCallback(int feature, Bundle params) {
            // Only the VGA check feature is handled; its int is 0 when absent, and any other
            // feature is ignored.
            switch (feature) {
                case ISignalDetectConstants.ACTION_OUT_CHECK_VGA_SINGAL:
                    int result = params.getInt("mstar.cvte.vga");
                    mCallback.onCheckVGASignal(result);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * If registerCallback throws, mService is already assigned, so requests can still be sent.
     */
    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getSignalDetectService();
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
     * Unregisters under the same callback condition used for registration, and skips it when no
     * service is held.
     */
    @Override
    protected void release() {
        if (mCallback != null) {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mServiceCallback);
                } catch (RemoteException e) {
                    RLog.e(TAG, e);
                }
            }
        }
    }

    @Override
    protected void clearService() {
        mService = null;
    }

    public void postCheckVGASignal() {
        if (mService != null) {
            Bundle params = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(), ISignalDetectConstants.ACTION_IN_CHECK_VGA_SINGAL,
                        params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Sends an empty Bundle; only the action constant distinguishes it from postCheckVGASignal.
     */
    public void postRequestSourceList() {
        if (mService != null) {
            Bundle params = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(), ISignalDetectConstants.ACTION_IN_REQUEST_SOURCES_LIST,
                        params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * The default hook is empty, so a subclass overrides it only if it wants the result.
     */
    public abstract static class AbsSignalDetectCallback {
        protected void onCheckVGASignal(int result) {
        };
    }

}
