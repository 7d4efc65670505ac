/*
 * Sends channel and source-switch commands to the MCU through an IChannelService taken from
 * IMcuService, and turns the service's callback messages into calls on an AbsChannelCallback. Each
 * send method goes straight to the service when it is connected; otherwise it queues a runnable on
 * mConnection that repeats the send later. The older commands keep one pending runnable per kind,
 * cleared in onWorkDone, so repeated offline calls update it rather than queue again, while the
 * set and query channel commands post a new runnable on each call. getSignal is a synchronous
 * query that decodes a bit mask into SourceSignal values.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IChannelService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IChannelConstants;

import java.util.ArrayList;

public class ChannelBox extends AbstractMailbox {

    private static final String TAG = "ChannelBox";

    private IChannelService mService;

    /**
     * Binder stub that the service calls with a message code and a Bundle; each known code is
     * unpacked into the matching AbsChannelCallback method, and unknown codes fall through the
     * switch and are ignored. It is registered only when mCallback is non-null.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int msg, Bundle data) {
            switch (msg) {
                case IChannelConstants.ACTION_OUT_CHANNEL_INFO:
                    // Missing keys read as the Bundle defaults: 0 for ints, false for booleans and
                    // 0 for bytes.
                    int source = data.getInt("source");
                    int sign = data.getInt("switch");
                    mCallback.onChannelInfo(source, sign);
                    break;
                // The braces scope the four status locals to this case; they carry the previous
                // and current HDMI status and then the previous and current VGA status, in that
                // order.
                case IChannelConstants.ACTION_OUT_U73_CHANNEL_INFO: {
                    int preHdmiStatus = data.getInt("KEY_PRE_HDMI_STATUS");
                    int curHdmiStatus = data.getInt("KEY_CURRENT_HDMI_STATUS");
                    int preVgaStatus = data.getInt("KEY_PRE_VGA_STATUS");
                    int curVgaStatus = data.getInt("KEY_CURRENT_VGA_STATUS");
                    mCallback.onChannelInfo(preHdmiStatus, curHdmiStatus, preVgaStatus, curVgaStatus);
                }
                break;
                case IChannelConstants.ACTION_OUT_GET_FRONT_USB_CHANNEL:
                    mCallback.onUSBChannelInfo(data.getInt("KEY_ACT_USB_CHANNEL"));
                    break;
                case IChannelConstants.ACTION_SET_TOUCH_OUT_CHANNEL:
                    mCallback.onSetTouchOutChannel(
                            data.getBoolean("KEY_RESULT_SET_TOUCH_OUT_CHANNEL"));
                    break;
                case IChannelConstants.ACTION_GET_TOUCH_OUT_CHANNEL:
                    mCallback.onGetTouchOutChannel(
                            data.getByte("KEY_RESULT_GET_TOUCH_OUT_CHANNEL"));
                    break;
                case IChannelConstants.ACTION_SET_PREESUREPEN_CHANNEL:
                    mCallback.onSetPressurePenChannel(
                            data.getBoolean("KEY_RESULT_SET_PRESSUREPEN_CHANNEL"));
                    break;
                case IChannelConstants.ACTION_GET_PREESUREPEN_CHANNEL:
                    mCallback.onGetPressurePenChannel(
                            data.getByte("KEY_RESULT_SET_PRESSUREPEN_CHANNEL"));
                    break;
                case IChannelConstants.ACTION_SET_ARRAYMIC_CHANNEL:
                    mCallback.onSetArrayMicChannel(
                            data.getBoolean("KEY_RESULT_SET_ARRAYMIC_CHANNEL"));
                    break;
                case IChannelConstants.ACTION_GET_ARRAYMIC_CHANNEL:
                    mCallback.onGetArrayMicChannel(
                            data.getByte("KEU_RESULT_GET_ARRAYMIC_CHANNEL"));
                    break;
            }
        }
    };

    /**
     * Receiver of decoded service messages; it may be null, and then the stub is never registered.
     */
    private AbsChannelCallback mCallback;

    ChannelBox(AbsChannelCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            // mService is assigned before registration, so if registerCallback throws, the box can
            // still send but receives no callbacks.
            mService = service.getChannelService();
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
    protected void release() {
        // Unregisters only when a callback was wanted and the service is still held; after a
        // disconnect has cleared mService, nothing is unregistered.
        if (mCallback != null && mService != null) {
            try {
                mService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    @Override
    protected void onWorkDone() {
        // Forgets the pending runnables so the next offline call posts a fresh one; the anonymous
        // runnables from sendSetChannel and sendGetChannel are not tracked here.
        mInfoRunnable = null;
        mConfirmRunnable = null;
        mUSBChannelSetRunnable = null;
        mUSBChannelGetRunnable = null;
        mSwitchTouchRunnable = null;
    }

    public void postChannelInfo(String info) {
        if (mService != null) {
            sendChannelInfo(info);
        } else {
            // Offline calls share one pending runnable: calling with "A" then "B" before the
            // connection returns posts once and sends only "B".
            if (mInfoRunnable == null) {
                mInfoRunnable = new InfoRunnable();
                mConnection.post(mInfoRunnable);
            }
            // Set after posting, which works because the runnable reads info only when it runs.
            mInfoRunnable.info = info;
        }
    }

    public void postChannelConfirm(String value) {
        if (mService != null) {
            sendChannelConfirm(value);
        } else {
            if (mConfirmRunnable == null) {
                mConfirmRunnable = new ConfirmRunnable();
                mConnection.post(mConfirmRunnable);
            }
            mConfirmRunnable.value = value;
        }
    }

    public void postUSBChannelSwitch(int channel) {
        if (mService != null) {
            sendFrontUSBSwitch(channel);
        } else {
            // Same coalescing as postChannelInfo: only the last channel requested while offline is
            // sent.
            if (mUSBChannelSetRunnable == null) {
                mUSBChannelSetRunnable = new USBChannelSetRunnable();
                mConnection.post(mUSBChannelSetRunnable);
            }

            mUSBChannelSetRunnable.channel = channel;
        }
    }

    public void postGetUSBChannel() {
        if (mService != null) {
            sendGetFrontUSBSwitch();
        } else {
            // The request carries no payload, so repeated offline calls collapse into one queued
            // query.
            if (mUSBChannelGetRunnable == null) {
                mUSBChannelGetRunnable = new USBChannelGetRunnable();
                mConnection.post(mUSBChannelGetRunnable);
            }
        }
    }

    public void postTouchSwitch(String switchName) {
        if (mService != null) {
            sendSwitchTouch(switchName);
        } else {
            // The name is fixed at construction, so while a runnable is pending, later names are
            // dropped and the first one is sent.
            if (mSwitchTouchRunnable == null) {
                mSwitchTouchRunnable = new SwitchTouchRunnable(switchName);
                mConnection.post(mSwitchTouchRunnable);
            }
        }
    }

    private void sendChannelInfo(String info) {
        Bundle data = new Bundle();
        data.putString("KEY_CHANNEL_INFO", info);
        try {
            // Each message carries McuMailboxes.getID() with the action code; a RemoteException is
            // only logged, so the message is not retried.
            mService.sendMessage(McuMailboxes.getID(), IChannelConstants.ACTION_IN_CHANNEL_INFO, data);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendChannelConfirm(String value) {
        Bundle data = new Bundle();
        // Info and confirm both use the KEY_CHANNEL_INFO key and differ only in the action code.
        data.putString("KEY_CHANNEL_INFO", value);
        try {
            mService.sendMessage(McuMailboxes.getID(), IChannelConstants.ACTION_IN_CHANNEL_CONFIRM, data);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendFrontUSBSwitch(int channel) {
        Bundle data = new Bundle();
        data.putInt("KEY_USB_CHANNEL_INFO", channel);
        try {
            mService.sendMessage(McuMailboxes.getID(), IChannelConstants.ACTION_IN_FRONT_USB_CHANNEL,
                    data);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendGetFrontUSBSwitch() {
        Bundle data = new Bundle();
        try {
            mService.sendMessage(McuMailboxes.getID(),
                    IChannelConstants.ACTION_IN_GET_FRONT_USB_CHANNEL, data);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    private void sendSwitchTouch(String switchName) {
        Bundle data = new Bundle();
        data.putString("SWITCH_CHANNEL_NAME", switchName);
        try {
            mService.sendMessage(McuMailboxes.getID(), IChannelConstants.ACTION_INT_SWITCH_TOUCH, data);
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    /**
     * Every hook defaults to doing nothing, so a subclass overrides only the events it needs; all
     * of them are invoked from mServiceCallback.
     */
    public abstract static class AbsChannelCallback {
        protected void onChannelInfo(int source, int sign) {

        }

        /**
         * Receives the previous and current HDMI and VGA status from the U73 channel info message.
         */
        protected void onChannelInfo(int oldHdmiStatus, int newHdmiStatus, int oldVgaStatus,
                int newVgaStatus) {

        }

        protected void onUSBChannelInfo(int channel) {
        }

        protected void onSetTouchOutChannel(boolean success) {
        }

        protected void onSetPressurePenChannel(boolean success) {
        }

        protected void onSetArrayMicChannel(boolean success) {
        }

        protected void onGetTouchOutChannel(byte channel) {
        }

        protected void onGetPressurePenChannel(byte channel) {
        }

        protected void onGetArrayMicChannel(byte channel) {
        }

    }

    private InfoRunnable mInfoRunnable;

    /**
     * Holds the latest text passed to postChannelInfo while offline and sends it once run.
     */
    private class InfoRunnable implements Runnable {

        String info;

        @Override
        public void run() {
            sendChannelInfo(info);
        }
    }

    private ConfirmRunnable mConfirmRunnable;

    private class ConfirmRunnable implements Runnable {

        String value;

        @Override
        public void run() {
            sendChannelConfirm(value);
        }
    }

    private USBChannelSetRunnable mUSBChannelSetRunnable;

    private class USBChannelSetRunnable implements Runnable {

        int channel;

        @Override
        public void run() {
            sendFrontUSBSwitch(channel);
        }
    }

    private USBChannelGetRunnable mUSBChannelGetRunnable;

    private class USBChannelGetRunnable implements Runnable {

        @Override
        public void run() {
            sendGetFrontUSBSwitch();
        }
    }

    private SwitchTouchRunnable mSwitchTouchRunnable;

    private class SwitchTouchRunnable implements Runnable {

        String switchName;

        SwitchTouchRunnable(String switchName) {
            this.switchName = switchName;
        }

        @Override
        public void run() {
            sendSwitchTouch(switchName);
        }
    }

    /**
     * Uses the same action code that mServiceCallback maps to onSetTouchOutChannel.
     */
    public void postSetTouchOutChannel(byte touchOutChannel) {
        sendSetChannel(IChannelConstants.ACTION_SET_TOUCH_OUT_CHANNEL,
                "KEY_CHANNEL_OF_TOUCH_OUT_TO_SET", touchOutChannel);
    }

    public void postSetPressureChannel(byte pressurePenChannel) {
        sendSetChannel(IChannelConstants.ACTION_SET_PREESUREPEN_CHANNEL,
                "KEY_CHANNEL_OF_PRESSUREPEN_TO_SET", pressurePenChannel);
    }

    public void postSetArrayMicChannel(byte arrayMicChannel) {
        sendSetChannel(IChannelConstants.ACTION_SET_ARRAYMIC_CHANNEL,
                "KEY_CHANNEL_OF_ARRAYMIC_TO_SET", arrayMicChannel);
    }

    /**
     * Sends an empty Bundle under ACTION_GET_TOUCH_OUT_CHANNEL, the code the stub maps to
     * onGetTouchOutChannel.
     */
    public void postQueryTouchOutChannel() {
        sendGetChannel(IChannelConstants.ACTION_GET_TOUCH_OUT_CHANNEL);
    }

    public void postQueryPressurePenChannel() {
        sendGetChannel(IChannelConstants.ACTION_GET_PREESUREPEN_CHANNEL);
    }

    public void postQueryArrayMicChannel() {
        sendGetChannel(IChannelConstants.ACTION_GET_ARRAYMIC_CHANNEL);
    }

    private void sendGetChannel(final int type) {
        if (mService != null) {
            Bundle data = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(), type, data);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        } else {
            // Offline, the runnable calls sendGetChannel again, which sends if the service is back
            // and otherwise posts another retry; three offline queries queue three runnables.
            mConnection.post(new Runnable() {
                @Override
                public void run() {
                    sendGetChannel(type);
                }
            });
        }
    }

    private void sendSetChannel(final int type, final String key, final byte value) {
        if (mService != null) {
            Bundle data = new Bundle();
            data.putByte(key, value);
            try {
                mService.sendMessage(McuMailboxes.getID(), type, data);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        } else {
            // type, key and value are final so the runnable can capture them and replay the exact
            // same set later.
            mConnection.post(new Runnable() {
                @Override
                public void run() {
                    sendSetChannel(type, key, value);
                }
            });
        }
    }

    /**
     * Returns null when disconnected, when the service reports -1 or when the call throws, and an
     * empty list when no bits are set.
     */
    public ArrayList<SourceSignal> getSignal() {
        ArrayList<SourceSignal> list = null;
        if (mService != null) {
            try {
                int signal = mService.getSignal();
                if (signal != -1) {
                    list = new ArrayList<>();
                    // Bits 0 to 7 map directly to ordinals, capped by the seven enum values, so
                    // only bits 0 to 6 are read, giving VGA1 through DP.
                    for (int i = 0; i < 8 && i < SourceSignal.values().length; i++) {
                        if ((signal & (1 << i)) != 0) {
                            list.add(SourceSignal.values()[i]);
                        }
                    }

                    int length = SourceSignal.values().length;
                    // Bits from 8 upward map onto values from HDMI1 onward: bit 8 is HDMI1, 9
                    // HDMI2, 10 HDMI3 and 11 DP. For example, 0x101 has bits 0 and 8 set and
                    // yields [VGA1, HDMI1].
                    for (int i = SourceSignal.HDMI1.ordinal(), j = 0; i < length; i++, j++) {
                        if ((signal & (1 << (j + 8))) != 0) {
                            list.add(SourceSignal.values()[i]);
                        }
                    }
                }
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }

        return list;
    }

    /**
     * The order is significant: getSignal maps bit positions to these ordinals, so reordering or
     * adding values changes the decoding.
     */
    public enum SourceSignal {
        VGA1, VGA2, VGA3, HDMI1, HDMI2, HDMI3, DP
    }
}
