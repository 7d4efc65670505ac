/*
 * Sends key-lock commands (keypad lock set and clear, child lock on and off, remote control state
 * set and query) to the key-locker service obtained from the MCU service. It passes touch-back and
 * remote-control-state answers to an AbsKeyLockerCallback. When mService is set each post sends at
 * once; without it postGetRemoteControl drops the request, and the other posts defer the send
 * through a Runnable posted to mConnection. The child-lock and remote-control runnables carry a
 * value that later calls overwrite before they run, and onWorkDone clears every pending reference.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IKeyLockerService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IKeyLockerConstants;

public class KeyLockerBox extends AbstractMailbox {
    private static final String TAG = "KeyLockerBox";
    private AbsKeyLockerCallback mCallback;
    private IKeyLockerService mService;
    private Runnable mSetKeypadRunnable;
    private Runnable mClearKeypadRunnable;
    /**
     * One runnable serves both set and clear; its enabled flag decides which state is sent.
     */
    private ChildLockRunnable mChildLockRunnable;
    private RemoteControlRunnable mRemoteControlRunnable;

    KeyLockerBox(AbsKeyLockerCallback pCallback) {
        mCallback = pCallback;
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int pAction, Bundle pData) throws RemoteException {
            if (mCallback != null) {
                // 1: touch back, 2: remote control state
                if (pAction == 1) {
                    // Touch-back is matched on the literal action 1 and carries no data.
                    mCallback.onTouchBack();
                } else if (pAction == IKeyLockerConstants.ACTION_OUT_GET_REMOTE_CONTROL_STATE) {
                    // A missing key gives 1.
                    int state = pData.getInt("KEY_GET_REMOTE_CONTROL", 1);
                    mCallback.onRemoteControlStateBack(state);
                }
            }
        }
    };

    @Override
    protected void initService(IMcuService iMcuService) {
        try {
            mService = iMcuService.getKeyLockerService();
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
        // Clearing lets the next post of each kind create and post a new runnable.
        mSetKeypadRunnable = null;
        mClearKeypadRunnable = null;
        mChildLockRunnable = null;
        mRemoteControlRunnable = null;
    }

    @Override
    protected void release() {
        if (mService != null && mCallback != null) {
            try {
                mService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
        // release unregisters first and then nulls mService, so later posts take the deferred
        // path.
        mService = null;
    }

    public void postSetKeypadLock() {
        if (mService != null) {
            sendSetKeypadLock();
            return;
        } else if (mSetKeypadRunnable == null) {
            mSetKeypadRunnable = new Runnable() {
                @Override
                public void run() {
                    sendSetKeypadLock();
                }
            };
            mConnection.post(mSetKeypadRunnable);
        }
    }

    public void postClearKeypadLock() {
        if (mService != null) {
            sendClearKeypadLock();
            return;
        }
        if (mClearKeypadRunnable == null) {
            mClearKeypadRunnable = new Runnable() {
                @Override
                public void run() {
                    sendClearKeypadLock();
                }
            };
            mConnection.post(mClearKeypadRunnable);
        }
    }

    public void postSetChildLock() {
        if (mService != null) {
            sendSetChildLockState(true);
            return;
        }

        // Example: with no service, postSetChildLock then postClearChildLock post one runnable and
        // leave enabled false, so false is what it sends.
        if (mChildLockRunnable == null) {
            mChildLockRunnable = new ChildLockRunnable();
            mConnection.post(mChildLockRunnable);
        }
        // Written on every call, even when the runnable was already pending, so the last call
        // before it runs decides the state.
        mChildLockRunnable.enabled = true;
    }

    public void postClearChildLock() {
        if (mService != null) {
            sendSetChildLockState(false);
            return;
        }

        if (mChildLockRunnable == null) {
            mChildLockRunnable = new ChildLockRunnable();
            mConnection.post(mChildLockRunnable);
        }
        mChildLockRunnable.enabled = false;
    }

    private void sendSetKeypadLock() {
        try {
            mService.sendMessage(McuMailboxes.getID(), IKeyLockerConstants.ACTION_IN_SET_KEYPAD_LOCK, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendClearKeypadLock() {
        try {
            mService.sendMessage(McuMailboxes.getID(), IKeyLockerConstants.ACTION_IN_CLEAR_KEYPAD_LOCK, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendSetChildLockState(boolean enable) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("KEY_SET_CHILD_LOCK", enable);
            mService.sendMessage(McuMailboxes.getID(), IKeyLockerConstants.ACTION_IN_SET_CHILD_LOCK_STATE, bundle);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    public void postSetRemoteControl(int state) {
        if (mService != null) {
            sendRemoteControlState(state);
            return;
        }

        // Unlike the child lock, this runnable is posted on every call; each post hands over the
        // same object, so any run sends the latest state, not the state given with that call.
        if (mRemoteControlRunnable == null) {
            mRemoteControlRunnable = new RemoteControlRunnable();
        }
        mRemoteControlRunnable.state = state;
        mConnection.post(mRemoteControlRunnable);
    }

    /**
     * No deferred path: with no service the query is dropped silently.
     */
    public void postGetRemoteControl() {
        if (mService != null) {
            try {
                mService.sendMessage(McuMailboxes.getID(), IKeyLockerConstants.ACTION_IN_GET_REMOTE_CONTROL_STATE, new Bundle());
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    private void sendRemoteControlState(int state) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SET_REMOTE_CONTROL", state);
            mService.sendMessage(McuMailboxes.getID(), IKeyLockerConstants.ACTION_IN_SET_REMOTE_CONTROL_STATE, bundle);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    /**
     * Reads enabled and mService only when run.
     */
    private class ChildLockRunnable implements Runnable {
        boolean enabled;

        @Override
        public void run() {
            sendSetChildLockState(enabled);
        }
    }

    private class RemoteControlRunnable implements Runnable {
        int state;

        @Override
        public void run() {
            sendRemoteControlState(state);
        }
    }

    /**
     * McuService Callback:
     * inherit abstract methods as required.
     * NOTE: runs on binder thread
     */
    public static abstract class AbsKeyLockerCallback {
        /**
         * Empty defaults; override only the answers needed.
         */
        protected void onTouchBack() {
        }

        protected void onRemoteControlStateBack(int state) {
        }
    }
}
