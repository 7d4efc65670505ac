/*
 * Requests the MCU version from the version service and passes the two strings in the reply to an
 * AbsVersionCallback. postMCUVersion sends at once when mService is set; otherwise it hands a new
 * Runnable to mConnection.post, which later calls sendMcuVersion. The listener is registered in
 * initService only when a callback exists.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.aidl.IVersionService;
import com.renvivex.libmcuservice.constant.IVersionConstants;

public class VersionBox extends AbstractMailbox {

    private static final String TAG = "VersionBox";

    private IVersionService mService;
    private AbsVersionCallback mCallback;

    VersionBox(AbsVersionCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getVersionService();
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

    public void postMCUVersion() {
        if (mService != null) {
            sendMcuVersion();
        } else {
            // A new Runnable is created on every call while disconnected, so each call posts its
            // own deferred request with no deduplication.
            mConnection.post(new Runnable() {
                @Override
                public void run() {
                    sendMcuVersion();
                }
            });
        }
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int code, Bundle bundle) {
            switch (code) {
                case IVersionConstants.ACTION_OUT_MCU_VERSION:
                    // getString returns null for a missing key, so either argument can reach the
                    // callback as null.
                    String version = bundle.getString("KEY_VERSION_INFO");
                    String svnVersion = bundle.getString("KEY_SVN_VERSION_INFO");
                    mCallback.onMcuVersion(version, svnVersion);
                    break;
            }
        }
    };

    /**
     * Empty hook that a subclass overrides to receive both version strings.
     */
    public static abstract class AbsVersionCallback {
        protected void onMcuVersion(String version, String svnVersion) {
        }
    }

    private void sendMcuVersion() {
        // The deferred path reaches here without the caller's check, so a null mService at that
        // moment sends nothing.
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        IVersionConstants.ACTION_IN_MCU_VERSION, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }
}
