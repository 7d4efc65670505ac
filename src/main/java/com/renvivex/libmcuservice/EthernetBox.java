/*
 * Sends Ethernet requests (state query, MAC address read and write, USB PHY power reset) to the
 * Ethernet service obtained from the MCU service, and hands the service's answers to an
 * AbstractEthernetCallback. Each public post method resets the shared retry counter and queues a
 * message on mHandler. The handler turns that message into an action code and a Bundle and calls
 * sendQueryMsg. While mService is still null, sendQueryMsg queues the same request again 500 ms
 * later until the counter reaches 3. Answers arrive on a binder thread through mServiceCallback,
 * which initService registers and release removes.
 */
package com.renvivex.libmcuservice;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IEthernetService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IEthernetConstant;

import java.util.concurrent.atomic.AtomicInteger;

public class EthernetBox extends AbstractMailbox {
    private static final String TAG = "EthernetBox";
    private Context mContext;
    private AbstractEthernetCallback mEthernetCallback;
    /**
     * Set by initService and nulled by clearService; sendQueryMsg treats null as not connected yet
     * and schedules a retry.
     */
    private IEthernetService mService;
    /**
     * One retry counter for the box: a post resets it on the caller's thread and the handler
     * counts on its own.
     */
    private AtomicInteger mCurrentTryTime = new AtomicInteger();
    private static final int MSG_QUERY_ETHERNETSTATE = 1;
    private static final int MSG_GET_MAC_ADDRESS = 2;
    private static final int MSG_SET_MAC_ADDRESS = 3;
    private static final int MSG_SET_USB_PHY = 4;

    /**
     * Compared with the counter after it has been incremented: the first attempt makes it 1, so a
     * request is tried at most three times, once at once and twice more 500 ms apart.
     */
    private static final int MAX_SEND_MSG_RETRY_TIMES = 3;
    private static final int SEND_MSG_DELAYED_TIME = 500;

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * box, which must have one; every request and retry is sent from that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_ETHERNETSTATE:
                    // query Ethernet state
                    sendQueryMsg(IEthernetConstant.ACTION_QUERY_ETHERNET_STATE, msg.what, new Bundle());
                    break;

                case MSG_GET_MAC_ADDRESS:
                    // get Mac Address
                    sendQueryMsg(IEthernetConstant.ACTION_GET_MAC_ADDRESS, msg.what, new Bundle());
                    break;

                // A null or non-String obj fails the instanceof check below, so a null MAC address
                // sends nothing and schedules no retry.
                case MSG_SET_MAC_ADDRESS:
                    // set Mac Address
                    if (msg.obj instanceof String) {
                        Bundle bundle = new Bundle();
                        bundle.putString("key_mac_address", (String) msg.obj);
                        sendQueryMsg(IEthernetConstant.ACTION_SET_MAX_ADDRESS, msg.what, bundle);
                    }
                    break;

                case MSG_SET_USB_PHY:
                    // set USB Phy Power Reset
                    sendQueryMsg(IEthernetConstant.ACTION_USB_PHY_POWER_RESET, msg.what, new Bundle());
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registered only when mEthernetCallback is non-null, which is why the switch calls it without
     * a null check; unknown actions fall through silently.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int pAction, Bundle pData) throws RemoteException {
            Log.d(TAG, "onCallback:--->pAction: " + pAction);

            switch (pAction) {
                case IEthernetConstant.ACTION_QUERY_ETHERNET_STATE:
                    // return Ethernet state callback
                    mEthernetCallback.onGetEthernetState(pData);
                    break;

                case IEthernetConstant.ACTION_GET_MAC_ADDRESS:
                    // return mac address value callback
                    mEthernetCallback.onGetMacAddress(pData);
                    break;

                case IEthernetConstant.ACTION_SET_MAX_ADDRESS:
                    // return new mac address value callback
                    mEthernetCallback.onSetMacAddress(pData);
                    break;

                case IEthernetConstant.ACTION_USB_PHY_POWER_RESET:
                    // return usb phy power reset
                    mEthernetCallback.onUsbPhyPowerReset();
                    break;
            }
        }
    };


    public EthernetBox(Context context, AbstractEthernetCallback ethernetCallback) {
        this.mContext = context;
        this.mEthernetCallback = ethernetCallback;
        this.mCurrentTryTime.set(0);
    }

    @Override
    protected void initService(IMcuService iMcuService) {
        try {
            // If this throws, mService keeps its previous value and the error is only logged.
            mService = iMcuService.getEthernetService();
            {
                if (mEthernetCallback != null) {
                    // Registration passes a fresh Binder, the package name and mServiceCallback;
                    // release unregisters with the same package name and the same callback object.
                    mService.registerCallback(new Binder(), mContext.getPackageName(), mServiceCallback);
                }
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void clearService() {
        // After this, requests go back to the retry path in sendQueryMsg.
        mService = null;
    }

    @Override
    protected void onWorkDone() {

    }

    @Override
    protected void release() {
        // unregister the callback function
        Log.d(TAG, "release callback");
        // Skips unregistering when no callback was registered or the service is gone; mService is
        // left as it is here.
        if (mEthernetCallback != null && mService != null) {
            try {
                mService.unregisterCallback(mContext.getPackageName(), mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * post query Ethernet State msg
     */
    public void postQueryEthernetState() {
        // Resetting gives each new request the full three attempts, even while an earlier request
        // is still retrying; both then count on the one counter.
        mCurrentTryTime.set(0);
        mHandler.sendEmptyMessage(MSG_QUERY_ETHERNETSTATE);
    }

    /**
     * post query MacAddress msg
     */
    public void postQueryMacAddress() {
        mCurrentTryTime.set(0);
        mHandler.sendEmptyMessage(MSG_GET_MAC_ADDRESS);
    }


    /**
     * post set MacAddress msg
     */
    public void postSetMacAddress(String macAddress) {
        Log.d(TAG, "postSetMacAddress-->macAddress: " + macAddress);
        mCurrentTryTime.set(0);
        Message msg = mHandler.obtainMessage(MSG_SET_MAC_ADDRESS);
        msg.obj = macAddress;
        msg.sendToTarget();
    }

    /**
     * post set usb phy power reset
     */
    public void postSetUsbPhyPowerReset() {
        mCurrentTryTime.set(0);
        mHandler.obtainMessage(MSG_SET_USB_PHY).sendToTarget();
    }

    /**
     * sends the action, or retries later while the service is not connected yet
     */
    private void sendQueryMsg(int action, int msg, Bundle data) {
        Log.d(TAG, "sendQueryMsg-->action: " + action);
        // Counts this attempt before the service check, so the first run of a request leaves the
        // counter at 1.
        int tryTimes = mCurrentTryTime.get();
        mCurrentTryTime.set(++tryTimes);
        if (mService != null) {
            try {
                Log.d(TAG, "mService != null, just send Message");
                // A RemoteException is logged and not retried; retries only cover a missing
                // service.
                mService.sendMessage(McuMailboxes.getID(), action, data);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        } else {
            Log.d(TAG, "mService == null,  then will check retry times");
            // Example: postQueryMacAddress with no service runs at 0 ms (counter 1), 500 ms (2)
            // and 1000 ms (3); at 3 this check fails and the request is dropped with no callback.
            if (mCurrentTryTime.get() < MAX_SEND_MSG_RETRY_TIMES) {
                Log.d(TAG, "retry times less than max, will resend msg after " + SEND_MSG_DELAYED_TIME + " ms");
                // The MAC address travels with the retry; the other requests carry none.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(msg, data.getString("key_mac_address")),
                        SEND_MSG_DELAYED_TIME);
            }
        }
    }


    /**
     * EthernetBox Callback:
     * inherit abstract methods as required.
     * NOTE: runs on binder thread
     */
    public static abstract class AbstractEthernetCallback {
        /**
         * Every hook has an empty default, so a subclass overrides only the answers it needs; the
         * service's Bundle is passed through unchanged.
         */
        protected void onGetEthernetState(Bundle data) {
        }

        protected void onGetMacAddress(Bundle data) {
        }

        protected void onSetMacAddress(Bundle data) {
        }

        protected void onUsbPhyPowerReset() {
        }
    }
}
