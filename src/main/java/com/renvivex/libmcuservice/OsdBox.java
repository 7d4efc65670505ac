/*
 * Wraps the OSD sub-service of the MCU service to add, delete and query no-touch areas, and sends
 * OSD on and off broadcasts that need no service at all. initService fetches the sub-service and,
 * when a callback was given, registers mServiceCallback, which routes replies by action code to
 * the AbsOsdCallBack methods. Requests go through mService when it is set. Only add/update is
 * deferred through mConnection.post when it is not; the other requests are logged and dropped.
 */
package com.renvivex.libmcuservice;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IOsdService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IOsdConstants;
import com.renvivex.libmcuservice.model.NoTouchArea;

public class OsdBox extends AbstractMailbox {

    private static final String TAG = "OsdBox";
    private static final String NULL_POINT = "IOsdService is null";

    private Context mContext;
    private AbsOsdCallBack mOsdCallBack;
    private IOsdService mService;

    /**
     * Holds at most one deferred add/update; while it is non-null, further disconnected calls
     * queue nothing.
     */
    private AddOrUpdateAreaRunnable mAddOrUpdateAreaMsgRunnable;

    /**
     * With no callback, initService skips registering and release skips unregistering.
     */
    OsdBox(Context pContext) {
        mContext = pContext;
    }

    public OsdBox(Context pContext, AbsOsdCallBack pCallback) {
        mContext = pContext;
        mOsdCallBack = pCallback;
    }

    @Override
    protected void initService(IMcuService pMcuService) {
        try {
            mService = pMcuService.getOsdService();
            Log.d(TAG, "mConnection service: " + (mService != null));
            Log.d(TAG, "mConnection callback: " + (mOsdCallBack != null));
            if (mOsdCallBack != null) {
                // A fresh Binder token is passed together with the package name when registering
                // for replies.
                mService.registerCallback(new Binder(), mContext.getPackageName(), mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void clearService() {
        // Nulling the sub-service sends later requests into their disconnected branches.
        mService = null;
    }

    @Override
    protected void onWorkDone() {
        // Clearing this lets a later disconnected postAddOrUpdateAreaMsg defer a new request.
        mAddOrUpdateAreaMsgRunnable = null;
    }

    @Override
    protected void release() {
        Log.d(TAG, "release callback");
        // Mirrors the registration condition and also needs a live sub-service to call into.
        if (mOsdCallBack != null && mService != null) {
            try {
                mService.unregisterCallback(mContext.getPackageName(), mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postAddOrUpdateAreaMsg(NoTouchArea pArea) {
        // pArea must be non-null, since toString runs before any check.
        Log.d(TAG, " pArea:" + pArea.toString());
        if (mService != null) {
            sendAreaMsg(pArea);
        } else {
            // Example: areas A then B are posted before the connection; A is deferred and B is
            // dropped. The error below is logged in both calls.
            if (mAddOrUpdateAreaMsgRunnable == null) {
                mAddOrUpdateAreaMsgRunnable = new AddOrUpdateAreaRunnable(pArea);
                mConnection.post(mAddOrUpdateAreaMsgRunnable);
            }
            Log.e(TAG, NULL_POINT);
        }
    }

    private void sendAreaMsg(NoTouchArea pArea) {
        Bundle bundle = new Bundle();
        // NoTouchArea travels as a Serializable extra.
        bundle.putSerializable("non_opreation_area", pArea);
        try {
            // The sID from McuMailboxes identifies this client in the message.
            mService.sendMessage(McuMailboxes.getID(), IOsdConstants.ACTION_ADD_AREA, bundle);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    public void postDeleteAreaMsg(final byte pID) {
        Log.d(TAG, "delete area id : " + pID);
        // Deletion is not deferred; without the sub-service the request is only logged.
        if (mService != null) {
            Bundle bundle = new Bundle();
            bundle.putByte("area_id", pID);
            try {
                mService.sendMessage(McuMailboxes.getID(), IOsdConstants.ACTION_DELETE_AREA, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        } else {
            Log.e(TAG, NULL_POINT);
        }
    }

    public void postQueryNoTouchAreaByIdMsg(final byte pID) {
        Log.d(TAG, "query area id: " + pID);
        if (mService != null) {
            Bundle bundle = new Bundle();
            bundle.putByte("area_id", pID);
            try {
                mService.sendMessage(McuMailboxes.getID(), IOsdConstants.ACTION_QUERY_SPECIFIC_AREA, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        } else {
            Log.e(TAG, NULL_POINT);
        }
    }

    public void postQueryAllNoTouchArea() {
        Log.d(TAG, "query all no touch area");
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), IOsdConstants.ACTION_QUERY_ALL_AREA, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        } else {
            Log.e(TAG, NULL_POINT);
        }
    }

    public void postOsdOn() {
        // Sent through the Context rather than the MCU service, so this works before any
        // connection. The extra names the sending package.
        Intent intent = new Intent("com.evrebex.settingmenu.broadcast.OSD_ON");
        intent.putExtra("intent-package-name", mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    public void postOsdOff() {
        Intent intent = new Intent("com.evrebex.settingmenu.broadcast.OSD_OFF");
        intent.putExtra("intent-package-name", mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Registered only when mOsdCallBack is set, so the calls below have a target. Remote calls on
     * a Stub arrive on a binder thread, so callback code does not run on the main thread.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {

        @Override
        public void onCallback(int action, Bundle bundle) {
            Log.d(TAG, "mServiceCallback--->action: " + action);

            switch (action) {
                case IOsdConstants.ACTION_ADD_AREA:
                    mOsdCallBack.onGetAddOrUpdateAreaResult(bundle);
                    break;
                case IOsdConstants.ACTION_DELETE_AREA:
                    mOsdCallBack.onGetDeleteAreaResult(bundle);
                    break;
                case IOsdConstants.ACTION_QUERY_SPECIFIC_AREA:
                    mOsdCallBack.onGetQuerySpecificAreaResult(bundle);
                    break;
                case IOsdConstants.ACTION_QUERY_ALL_AREA:
                    mOsdCallBack.onGetQueryAllAreaResult(bundle);
                    break;
                // Unknown action codes are ignored.
                default:
                    break;
            }
        }
    };


    /**
     * Deferred add/update request that keeps the area from the first disconnected call.
     */
    private class AddOrUpdateAreaRunnable implements Runnable {

        NoTouchArea area;

        AddOrUpdateAreaRunnable(NoTouchArea pArea) {
            area = pArea;
        }

        @Override
        public void run() {
            sendAreaMsg(area);
        }
    }

    /**
     * Every method is a no-op by default; subclasses override only the replies they need.
     */
    public static abstract class AbsOsdCallBack {
        protected void onGetAddOrUpdateAreaResult(Bundle bundle) {
        }

        protected void onGetDeleteAreaResult(Bundle bundle) {
        }

        protected void onGetQuerySpecificAreaResult(Bundle bundle) {
        }

        protected void onGetQueryAllAreaResult(Bundle bundle) {
        }
    }
}
