/*
 * Wraps the PC-state sub-service of the MCU service. Start, query and recovery requests go out
 * tagged with the sID from McuMailboxes, and state replies come back through mServiceCallback to
 * an AbsPCStateCallback. A query made while the sub-service is missing is deferred once through
 * mConnection.post. Start and recovery requests are dropped silently in that case.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IQueryPcStateService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IQueryPcStateConstants;

public class PCStateBox extends AbstractMailbox {

    private static final String TAG = "PCStateBox";

    private AbsPCStateCallback mCallback;

    private QueryPCStateRunnable mQueryPCStateRunnable;
    private IQueryPcStateService mService;

    /**
     * Package-private; callers get instances from McuMailboxes.getPCStateBox.
     */
    PCStateBox(AbsPCStateCallback pCallback){
        mCallback = pCallback;
    }

    @Override
    protected void initService(IMcuService pMcuService) {
        try {
            mService = pMcuService.getQueryPcStateService();
            // Registers only with a callback, which is the same condition release checks before
            // unregistering.
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
            }
        }catch (RemoteException e){
            RLog.e(TAG,e);
        }
    }

    @Override
    protected void clearService() {
        mService = null;
    }

    @Override
    protected void onWorkDone() {
        // Clearing this lets a later disconnected query be deferred again.
        mQueryPCStateRunnable = null;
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

    public void postStartPC() {
        // Without the sub-service the request is dropped with no log.
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), IQueryPcStateConstants.ACTION_IN_START_PC, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postQueryPCState() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), IQueryPcStateConstants.ACTION_IN_QUERY_PC_STATE, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        } else {
            // Only one query is deferred at a time; repeated disconnected calls add nothing.
            if (mQueryPCStateRunnable == null) {
                mQueryPCStateRunnable = new QueryPCStateRunnable();
                mConnection.post(mQueryPCStateRunnable);
            }
        }
    }

    public void postRecoveryPC() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), IQueryPcStateConstants.ACTION_IN_RECOVERY_PC, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {

        @Override
        public void onCallback(int action, Bundle bundle) {
            switch (action) {
                case IQueryPcStateConstants.ACTION_OUT_PC_STATE:
                    // Bundle.getInt gives 0 when the key is absent.
                    int pcState = bundle.getInt("PC_STATE");
                    mCallback.onPCState(pcState);
                    break;
                default:
                    break;
            }

        }
    };

    private class QueryPCStateRunnable implements Runnable {

        @Override
        public void run() {
            // Re-enters postQueryPCState, which sends if the sub-service is set by now. Otherwise
            // the still-set field stops it from posting itself again, unless onWorkDone has
            // cleared it.
            postQueryPCState();
        }
    }

    /**
     * No-op by default; override onPCState to receive state replies.
     */
    public static abstract class AbsPCStateCallback {
        protected void onPCState(int pPCState) {
        }
    }
}
