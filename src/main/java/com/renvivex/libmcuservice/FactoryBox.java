/*
 * Sends factory commands (MCU reset, factory-test result request, re-test, system reboot) to the
 * factory service obtained from the MCU service, and delivers the service's answers to an
 * AbsFactoryCallback. Each post method sends at once when mService is set. Otherwise it creates
 * one Runnable for that command, posts it to mConnection and keeps the reference, so repeated
 * calls while that reference is set post nothing more. onWorkDone clears all four references, so
 * later calls can post again. Answers arrive on a binder thread through mServiceCallback.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IFactoryService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IFactoryConstants;

public class FactoryBox extends AbstractMailbox {
    private static final String TAG = "FactoryBox";
    private AbsFactoryCallback mCallback;
    private IFactoryService mService;
    /**
     * Pending-send holders, one per command; non-null means a send was posted to mConnection and
     * onWorkDone has not cleared it yet.
     */
    private Runnable mResetMcuRunnable;
    private Runnable mFTGetResultRunnable;
    private Runnable mFTReTestRunnable;
    private Runnable mSysRebootRunnable;

    FactoryBox(AbsFactoryCallback pCallback) {
        mCallback = pCallback;
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int pAction, Bundle pData) throws RemoteException {
            // Checked here as well as at registration; answers with any other action code are
            // ignored.
            if (mCallback != null) {
                // 1: reset mcu, 2: factory test result, 3: factory re-test
                if (pAction == IFactoryConstants.ACTION_OUT_RESET_MCU) {
                    mCallback.onResetMcu();
                } else if (pAction == IFactoryConstants.ACTION_OUT_FT_GET_RESULT) {
                    // getByteArray returns null when the key is missing, and that null goes to
                    // onFTGetResult as is.
                    byte[] value = pData.getByteArray("ft_get_result");
                    mCallback.onFTGetResult(value);
                } else if (pAction == IFactoryConstants.ACTION_OUT_FT_RE_TEST) {
                    // A missing key reads as false.
                    boolean value = pData.getBoolean("ft_re_retest");
                    mCallback.onFTReTest(value);
                }
            }
        }
    };

    @Override
    protected void initService(IMcuService iMcuService) {
        try {
            mService = iMcuService.getFactoryService();
            if (mCallback != null) {
                // Registered only with a callback; release checks the same condition before
                // unregistering.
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
        mResetMcuRunnable = null;
        mFTGetResultRunnable = null;
        mFTReTestRunnable = null;
        mSysRebootRunnable = null;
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
        // Unlike clearService, release unregisters first; afterwards later posts take the deferred
        // path either way.
        mService = null;
    }

    public void postResetMcu() {
        if (mService != null) {
            sendResetMcu();
            return;
        }

        // Example: two postResetMcu calls before the service is set post a single Runnable, so the
        // reset request is posted once.
        if (mResetMcuRunnable == null) {
            mResetMcuRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reads mService when it runs, not when it was posted.
                    sendResetMcu();
                }
            };
            mConnection.post(mResetMcuRunnable);
        }
    }

    public void postFTGetResult() {
        if (mService != null) {
            sendFTGetResult();
            return;
        }
        if (mFTGetResultRunnable == null) {
            mFTGetResultRunnable = new Runnable() {
                @Override
                public void run() {
                    sendFTGetResult();
                }
            };
            mConnection.post(mFTGetResultRunnable);
        }
    }

    public void postFTReTest() {
        if (mService != null) {
            sendFTReTest();
            return;
        }

        if (mFTReTestRunnable == null) {
            mFTReTestRunnable = new Runnable() {
                @Override
                public void run() {
                    sendFTReTest();
                }
            };
            mConnection.post(mFTReTestRunnable);
        }
    }

    /**
     * Same deferral as the other commands but with its own Runnable, so a pending reboot does not
     * block a pending reset.
     */
    public void postSysReboot() {
        if (mService != null) {
            sendSysReboot();
            return;
        }

        if (mSysRebootRunnable == null) {
            mSysRebootRunnable = new Runnable() {
                @Override
                public void run() {
                    sendSysReboot();
                }
            };
            mConnection.post(mSysRebootRunnable);
        }
    }

    /**
     * Every send carries an empty Bundle, so the action code alone names the command; a
     * RemoteException is only logged.
     */
    private void sendResetMcu() {
        try {
            mService.sendMessage(McuMailboxes.getID(), IFactoryConstants.ACTION_IN_RESET_MCU, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendFTGetResult() {
        try {
            mService.sendMessage(McuMailboxes.getID(), IFactoryConstants.ACTION_IN_FT_GET_RESULT, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendFTReTest() {
        try {
            mService.sendMessage(McuMailboxes.getID(), IFactoryConstants.ACTION_IN_FT_RE_TEST, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendSysReboot() {
        try {
            mService.sendMessage(McuMailboxes.getID(), IFactoryConstants.ACTION_IN_SYS_REBOOT, new Bundle());
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    /**
     * McuService Callback:
     * inherit abstract methods as required.
     * NOTE: runs on binder thread
     */
    public static abstract class AbsFactoryCallback {
        /**
         * Empty defaults; override only the answers needed. No hook is declared for the system
         * reboot command.
         */
        protected void onResetMcu() {
        }

        protected void onFTGetResult(byte[] value) {
        }

        protected void onFTReTest(boolean state) {
        }
    }
}
