/*
 * Sends time-related requests to the MCU timer service and returns its answers through an
 * AbsTimerCallback. Setting the MCU time, reading it and reading the RTC LSE status are sent at
 * once when mService is set; otherwise each kind is wrapped in one runnable handed to
 * mConnection.post, which later calls the same private send method. Each pending runnable is held
 * in a field so that repeated requests reuse it, and onWorkDone clears those fields so the next
 * request posts a fresh one. The startup alarm has no such deferral.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.aidl.ITimerService;
import com.renvivex.libmcuservice.constant.ITimerConstants;

public class TimerBox extends AbstractMailbox {

    private static final String TAG = "TimerBox";

    private ITimerService mService;
    private AbsTimerCallback mCallback;
    /**
     * Non-null while a request of this kind waits for the service; cleared in onWorkDone.
     */
    private GetMcuTimeRunnable mGetMcuTimeRunnable;
    private SetMcuTimeRunnable mSetMcuTimeRunnable;
    private GetRtcLseStatusRunnable mGetRTCLseStatusRunnable;

    TimerBox(AbsTimerCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getTimerService();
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
        // Clearing these lets the next post call made while disconnected create and post a new
        // runnable instead of updating one that was already handled.
        mSetMcuTimeRunnable = null;
        mGetMcuTimeRunnable = null;
        mGetRTCLseStatusRunnable = null;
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
            // Codes outside the four listed cases are ignored; hooks run on whatever thread
            // invokes onCallback.
            switch (code) {
                case ITimerConstants.ACTION_OUT_SET_MCU_TIME:
                    boolean result = bundle.getBoolean("setTimeAck_result");
                    mCallback.onSetMcuTime(result);
                    break;
                case ITimerConstants.ACTION_OUT_RTC_ERROR:
                    // The key is spelled KEY_RTC_ERRPR_TYPE; getInt yields 0 if it is absent.
                    int type = bundle.getInt("KEY_RTC_ERRPR_TYPE");
                    mCallback.onRTCError(type);
                    break;
                case ITimerConstants.ACTION_OUT_GET_MCU_TIME:
                    // getLong yields 0 when the key is missing, so the callback cannot tell a
                    // missing value from time 0.
                    long time = bundle.getLong("getTimeAck_result");
                    mCallback.onGetMcuTime(time);
                    break;
                case ITimerConstants.ACTION_OUT_GET_RTC_LSE_STATUS:
                    boolean status = bundle.getBoolean("KEY_GET_RTC_LSE_STATUS");
                    mCallback.onGetRTCLseStatus(status);
                    break;
            }
        }
    };

    /**
     * Dropped without deferral when mService is not set; seconds is passed through unchecked.
     */
    public void postSetStartupAlarm(int seconds) {
        if (mService != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_STARTUP_TIME_SECONDS", seconds);
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        ITimerConstants.ACTION_IN_SET_STARTUP_ALARM, bundle);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postSetMCUTime(long time) {
        if (mService != null) {
            sendSetMcuTime(time);
        } else {
            // Only the first call while disconnected posts the runnable; later calls just
            // overwrite its time, so the last value wins. Example: postSetMCUTime(100) then
            // postSetMCUTime(200) before the runnable runs sends one request carrying 200.
            if (mSetMcuTimeRunnable == null) {
                mSetMcuTimeRunnable = new SetMcuTimeRunnable();
                mConnection.post(mSetMcuTimeRunnable);
            }
            mSetMcuTimeRunnable.time = time;
        }
    }

    public void postGetMCUTime() {
        if (mService != null) {
            sendGetMcuTime();
        } else {
            // Repeated calls before onWorkDone clears the field add no second request.
            if (mGetMcuTimeRunnable == null) {
                mGetMcuTimeRunnable = new GetMcuTimeRunnable();
                mConnection.post(mGetMcuTimeRunnable);
            }
        }
    }

    public void postGetRTCLseStatus() {
        if (mService != null) {
            sendGetRTCLseStatus();
        } else {
            if (mGetRTCLseStatusRunnable == null) {
                mGetRTCLseStatusRunnable = new GetRtcLseStatusRunnable();
                mConnection.post(mGetRTCLseStatusRunnable);
            }
        }
    }

    public static abstract class AbsTimerCallback {

        protected void onSetMcuTime(boolean result) {
        }

        protected void onGetMcuTime(long time) {
        }

        protected void onRTCError(int type) {
        }

        protected void onGetRTCLseStatus(boolean status) {
        }
    }

    private void sendSetMcuTime(long time) {
        Bundle bundle = null;
        // A time of zero or less sends a null Bundle instead of one holding KEY_SYSTEM_TIME: time
        // 0 goes out with a null bundle, while time 5000 goes out as KEY_SYSTEM_TIME=5000.
        if (time > 0) {
            bundle = new Bundle();
            bundle.putLong("KEY_SYSTEM_TIME", time);
        }
        try {
            mService.sendMessage(McuMailboxes.getID(),
                    ITimerConstants.ACTION_IN_SET_MCU_TIME, bundle);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendGetMcuTime() {
        try {
            mService.sendMessage(McuMailboxes.getID(),
                    ITimerConstants.ACTION_IN_GET_MCU_TIME, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendGetRTCLseStatus() {
        try {
            mService.sendMessage(McuMailboxes.getID(),
                    ITimerConstants.ACTION_IN_GET_RTC_LSE_STATUS, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private class SetMcuTimeRunnable implements Runnable {
        /**
         * Read when run, so values set by postSetMCUTime after posting are still picked up.
         */
        long time;

        @Override
        public void run() {
            sendSetMcuTime(time);
        }
    }

    private class GetMcuTimeRunnable implements Runnable {

        @Override
        public void run() {
            sendGetMcuTime();
        }
    }

    private class GetRtcLseStatusRunnable implements Runnable {

        @Override
        public void run() {
            sendGetRTCLseStatus();
        }
    }
}
