/*
 * Reads device-detect state from the MCU through an IDeviceDetectService obtained on connect.
 * initService registers a binder callback whose onCallback ignores every message, then signals
 * onReady on the supplied StateCallback. The three status queries send a message only while
 * connected and do nothing otherwise, with no queueing on mConnection. The getters call the
 * service synchronously and return false or null when disconnected or when the remote call throws,
 * so a false or null may also mean the read did not happen.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IDeviceDetectService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IDeviceDetectConstants;

public class DetectStateBox extends AbstractMailbox {

    private static final String TAG = "DetectStateBox";

    private IDeviceDetectService mService;

    /**
     * Registered so the service has a receiver, but its onCallback ignores every message code, so
     * none of the StateCallback hooks is reached through it.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int msg, Bundle data) {
        }
    };

    /**
     * May be null; then no callback is registered and onReady never fires.
     */
    private StateCallback mCallback;

    DetectStateBox(StateCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getDeviceDetectService();
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
                // onReady runs only after registration succeeds, on the thread that calls
                // initService; if registerCallback throws, it is skipped.
                mCallback.onReady();
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void clearService() {
        mService = null;
    }

    /**
     * Nothing to reset here, because this box never queues runnables on mConnection.
     */
    @Override
    protected void onWorkDone() {

    }

    @Override
    protected void release() {
        // Skips unregistering when a disconnect has already cleared the service or when no
        // callback was ever registered.
        if (mCallback != null && mService != null) {
            try {
                mService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postQueryMcuStatusOne() {
        // While offline the query is dropped rather than posted, so a caller has to repeat it once
        // the connection is back.
        if (mService != null) {
            Bundle data = new Bundle();
            try {
                // The empty Bundle carries no arguments; the action code alone selects the query.
                mService.sendMessage(McuMailboxes.getID(),
                        IDeviceDetectConstants.ACTION_IN_QUERY_MCU_STATUS_ONE, data);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postQueryMcuStatusTwo() {
        if (mService != null) {
            Bundle data = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        IDeviceDetectConstants.ACTION_IN_QUERY_MCU_STATUS_TWO, data);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postQueryMcuStatusThree() {
        if (mService != null) {
            Bundle data = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        IDeviceDetectConstants.ACTION_IN_QUERY_MCU_STATUS_THREE, data);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public boolean getOsdStatus() {
        // Defaults to false, which is also what comes back when disconnected or when the call
        // throws.
        boolean result = false;
        if (mService != null) {
            try {
                result = mService.getOsdStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public String getTouchChannelStatus() {
        // Null means disconnected, a failed call, or a null reply from the service.
        String result = null;
        if (mService != null) {
            try {
                result = mService.getTouchChannelStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public boolean getTouchForbinStatus() {
        boolean result = false;
        if (mService != null) {
            try {
                result = mService.getTouchForbinStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public String getRemoteStatus() {
        String result = null;
        if (mService != null) {
            try {
                result = mService.getRemoteStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public boolean getKeypadLockStatus() {
        boolean result = false;
        if (mService != null) {
            try {
                result = mService.getKeypadLockStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public boolean getChildrenLockStatus() {
        boolean result = false;
        if (mService != null) {
            try {
                result = mService.getChildrenLockStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public String getPCBootStatus() {
        String result = null;
        if (mService != null) {
            try {
                result = mService.getPCBootStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public String getDefaultChannelStatus() {
        String result = null;
        if (mService != null) {
            try {
                result = mService.getDefaultChannelStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public String getPowerOnStatus() {
        String result = null;
        if (mService != null) {
            try {
                result = mService.getPowerOnStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public boolean getRemoteDummyStandbyStatus() {
        boolean result = false;
        if (mService != null) {
            try {
                result = mService.getRemoteDummyStandbyStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    public boolean getBLNSwtichStatus() {
        boolean result = false;
        if (mService != null) {
            try {
                result = mService.getBLNSwtichStatus();
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        return result;
    }

    /**
     * Non-static and package-private, so a subclass lives in this package and needs an enclosing
     * DetectStateBox instance; every hook is an empty default.
     */
    abstract class StateCallback {

        protected void onStateChanged(int state) {

        }

        protected void onStatusReport(int status) {

        }

        /**
         * Called from initService once the stub has been registered.
         */
        protected void onReady() {

        }
    }

}
