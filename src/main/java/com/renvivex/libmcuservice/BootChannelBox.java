/*
 * Sends two boot-time choices, the forced boot channel and the PC boot choice, to the MCU through
 * an IBootChannelService obtained from IMcuService on connect. While the service is held, each
 * post sends at once. Otherwise it posts one runnable per kind to mConnection and keeps updating
 * that runnable's choice, so only the last choice made while disconnected is sent. onWorkDone
 * forgets both runnables so later offline posts queue anew.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IBootChannelService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.constant.IBootChannelConstants;

public class BootChannelBox extends AbstractMailbox {

    private static final String TAG = "BootChannelBox";

    private IBootChannelService mService;

    BootChannelBox() {
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            // If getBootChannelService throws, the error is only logged, mService keeps its
            // previous value, and later posts go through the same service-or-queue check.
            mService = service.getBootChannelService();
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
        mChannelRunnable = null;
        mPCRunnable = null;
    }

    @Override
    protected void release() {
    }

    public void postBootChannelChoice(byte choice) { //send boot channel choice
        if (mService != null) {
            sendBootChannelChoice(choice);
        } else {
            if (mChannelRunnable == null) {
                mChannelRunnable = new ChannelChoiceRunnable();
                mConnection.post(mChannelRunnable);
            }
            // Written after posting because the runnable reads choice only when it runs, so
            // posting 1 then 2 while offline sends just 2.
            mChannelRunnable.choice = choice;
        }
    }

    public void postBootPCChoice(byte choice) { //send boot pc
        if (mService != null) {
            sendBootPCChoice(choice);
        } else {
            if (mPCRunnable == null) {
                mPCRunnable = new PCChoiceRunnable();
                mConnection.post(mPCRunnable);
            }
            mPCRunnable.choice = choice;
        }
    }

    private void sendBootChannelChoice(byte choice) {
        Bundle data = new Bundle();
        // Each choice travels as a single byte under its own key, KEY_FORCE_CHANNEL here and
        // KEY_PC_BOOT_CHOICE for the PC choice.
        data.putByte("KEY_FORCE_CHANNEL", choice);
        try {
            // A RemoteException is only logged, and the choice is not resent.
            mService.sendMessage(McuMailboxes.getID(), IBootChannelConstants.ACTION_IN_BOOT_CHANNEL_CHOICE, data);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendBootPCChoice(byte choice) {
        Bundle data = new Bundle();
        data.putByte("KEY_PC_BOOT_CHOICE", choice);
        try {
            mService.sendMessage(McuMailboxes.getID(), IBootChannelConstants.ACTION_IN_BOOT_PC_CHOICE, data);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private class PCChoiceRunnable implements Runnable {

        private byte choice;

        @Override
        public void run() {
            sendBootPCChoice(choice);
        }
    }

    private PCChoiceRunnable mPCRunnable;

    private class ChannelChoiceRunnable implements Runnable {
        byte choice;

        @Override
        public void run() {
            sendBootChannelChoice(choice);
        }
    }

    private ChannelChoiceRunnable mChannelRunnable;
}
