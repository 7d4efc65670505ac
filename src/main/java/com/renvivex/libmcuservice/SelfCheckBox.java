/*
 * Requests the MCU's self-check results and delivers the returned byte array to an
 * AbsSelfCheckCallback. A request made before ISelfCheckService is available is not dropped:
 * postGetSelfCheckResults hands a PendingResultsRequest to mConnection.post. Only one such request
 * is held until onWorkDone clears it. The reply arrives through mServiceCallback under the
 * "getSelfCheckAck_results" key.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.ISelfCheckService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.ISelfCheckConstants;

/**
 * MCU开机自检
 * <p/>
 */
public class SelfCheckBox extends AbstractMailbox {

    public static final int SELF_CHECK_ACK_LENGTH = 6;

    private static final String TAG = "SelfCheckBox";

    private ISelfCheckService mService;
    private AbsSelfCheckCallback mCallback;

    SelfCheckBox(AbsSelfCheckCallback callback) {
        super();
        mCallback = callback;
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {

        @Override
        public void onCallback(int feature, Bundle params) {
            switch (feature) {
                // The array is forwarded as received, or as null if the key is missing.
                case ISelfCheckConstants.ACTION_OUT_GET_SELF_CHECK_RESULTS_ACK:
                    byte[] selfCheckAck = params.getByteArray("getSelfCheckAck_results");
                    mCallback.onGetSelfCheckResults(selfCheckAck);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getSelfCheckService();
            // Checking mService as well means a null from getSelfCheckService leaves nothing
            // registered.
            if (mCallback != null && mService != null) {
                mService.registerCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void onWorkDone() {
        // Clearing the pending request lets the next postGetSelfCheckResults queue a new one.
        mGetSelfCheckResultsRunnable = null;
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

    @Override
    protected void clearService() {
        mService = null;
    }

    /**
     * Does not check mService itself; postGetSelfCheckResults calls it directly only after seeing
     * a non-null service.
     */
    private void sendGetSelfCheckResults() {
        Bundle params = new Bundle();
        try {
            mService.sendMessage(McuMailboxes.getID(), ISelfCheckConstants.ACTION_IN_GET_SELF_CHECK_RESULTS,
                    params);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private PendingResultsRequest mGetSelfCheckResultsRunnable;

    private class PendingResultsRequest implements Runnable {
        @Override
        public void run() {
            sendGetSelfCheckResults();
        }
    }

    /**
     * With a service it sends at once; without one it queues a single pending request, and
     * repeated calls before onWorkDone add nothing. For example, three calls while disconnected
     * queue just one PendingResultsRequest.
     */
    public void postGetSelfCheckResults() {
        if (mService != null) {
            sendGetSelfCheckResults();
        } else if (mGetSelfCheckResultsRunnable == null) {
            mGetSelfCheckResultsRunnable = new PendingResultsRequest();
            mConnection.post(mGetSelfCheckResultsRunnable);
        }
    }

    public abstract static class AbsSelfCheckCallback {
        protected void onGetSelfCheckResults(byte[] results) {
        };
    }

}
