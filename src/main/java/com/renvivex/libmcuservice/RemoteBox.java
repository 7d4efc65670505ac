/*
 * Relays touch, NFC, smart-pen, auto-test, USB-lock, PC-state and broadcast-text traffic between
 * an app and IRemoteService. The post methods wrap their arguments in a Bundle and send them with
 * McuMailboxes.getID() and an IRemoteConstants action, and they do nothing while mService is null.
 * Inbound events arrive through mServiceCallback, which unpacks them into AbsRemoteCallback hooks.
 * initService obtains the service and registers the callback only if one was given, release
 * unregisters it under the same conditions, and clearService drops the reference. postZoomPressed
 * does not use the service; it sends an app broadcast through mContext instead.
 */
package com.renvivex.libmcuservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IRemoteService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.IRemoteConstants;

public class RemoteBox extends AbstractMailbox {
    private static final String TAG = "RemoteBox";

    /**
     * Used only by postZoomPressed; unlike PowerBox, no receiver is registered with it.
     */
    private Context mContext;
    private IRemoteService mService;
    /**
     * May be null; then mServiceCallback is never registered, so its unguarded calls on mCallback
     * are never reached.
     */
    private AbsRemoteCallback mCallback;

    /**
     * Does no registration itself, so no events can arrive until initService has obtained the
     * service.
     */
    RemoteBox(Context context, AbsRemoteCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Missing Bundle entries arrive as null strings and 0 ints, so hooks must accept those values;
     * unknown feature codes reach the empty default and are ignored.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int feature, Bundle params) {
            switch (feature) {
                case IRemoteConstants.ACTION_OUT_TOUCH_CHECKSUM:
                    String checksum = params.getString("KEY_TOUCH_CHECKSUM");
                    // The version is read inline from KEY_TOUCH_VERSION; either string is null if
                    // the MCU left it out.
                    mCallback.onTouchInfo(checksum,params.getString("KEY_TOUCH_VERSION"));
                    break;
                case IRemoteConstants.ACTION_OUT_TOUCH_POINT:
                    mCallback.onTouchPoint(params.getString("KEY_TOUCH_POINT"));
                    break;
                case IRemoteConstants.ACTION_OUT_PC_REQUST_SSID_PASSWORD:
                    mCallback.onPCRequestSSIDPassword();
                    break;
                case IRemoteConstants.ACTION_OUT_AUTO_TEST_RESULT:
                    String result = params.getString("result");
                    mCallback.onGetPcResult(result);
                    break;
                case IRemoteConstants.ACTION_OUT_INF_PUBIISH:
                    // The int under "params" is passed on as the message tag, "mode" as the mode
                    // and "content" as the text.
                    int msgMode = params.getInt("mode");
                    int msgTag = params.getInt("params");
                    String msg = params.getString("content");
                    mCallback.onInfPublish(msgMode, msgTag, msg);
                    break;
                case IRemoteConstants.ACTION_OUT_NFC_RESULT:
                    int nfcResult = params.getInt("result");
                    mCallback.onGetNFCResult(nfcResult);
                    break;
                // ACTION_USB_LOCK is shared with postUsbLockStatus, and both directions use the
                // "status" int key.
                case IRemoteConstants.ACTION_USB_LOCK:
                    int status = params.getInt("status");
                    mCallback.onGetUsbLockStatus(status);
                    break;
                case IRemoteConstants.ACTION_PPT_PERFORMING_STATE_CHANGED:
                    int pptstate = params.getInt("pptstate");
                    mCallback.onGetPPTPerformingState(pptstate);
                    break;
                case IRemoteConstants.ACTION_OUT_SUPPORT_PC_STATE:
                    // Passes the whole Bundle through, so the hook reads whatever keys the service
                    // sent.
                    mCallback.onGetSupportPcInfo(params);
                    break;
                case IRemoteConstants.ACTION_OUT_BROADCAST_TEXT:
                    // The "broadcast_repeat_time" value is handed to onMessagePublish as its
                    // interval argument.
                    int broadcastInterval = params.getInt("broadcast_repeat_time");
                    int broadcastScrollMode = params.getInt("broadcast_scroll_mode");
                    String broadcastContent = params.getString("broadcast_content");
                    mCallback.onMessagePublish(broadcastInterval,broadcastScrollMode,broadcastContent);
                    break;
                case IRemoteConstants.ACTION_OUT_BROADCAST_TEXT_FINISH:
                    mCallback.onMessagePublishFinish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * If registerCallback throws after the assignment, mService stays set, so posts still go out
     * while no events arrive.
     */
    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getRemoteService();
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void onWorkDone() {
    }

    /**
     * Both checks are needed: without a callback nothing was registered, and without a service
     * there is nothing to unregister from.
     */
    @Override
    protected void release() {
        if (mCallback != null) {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mServiceCallback);
                } catch (RemoteException e) {
                    RLog.e(TAG, e);
                }
            }
        }
    }

    @Override
    protected void clearService() {
        mService = null;
    }

    /**
     * Sends an empty Bundle; the action constant alone identifies the request.
     */
    public void postTouchChecksum() {
        if (mService != null) {
            Bundle params = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_TOUCH_CHECKSUM, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * The password travels under the "security" key, next to "ssid".
     */
    public void postSendSSIDPassword(String ssid, String passwrod) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putString("ssid", ssid);
            params.putString("security", passwrod);
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        IRemoteConstants.ACTION_IN_SEND_SSID_PASSWORD, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postZoomPressed() {
        Intent intent = new Intent("com.renvivex.action.zoompressed");
        mContext.sendBroadcast(intent);
    }

    public void postNFCUid(byte[] uid) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putByteArray("UID", uid);
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_NFC_UID, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postNFCUsernameAndPassword(byte[] usernameAndPassword) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putByteArray("NFC_USERNAME_AND_PASSWD", usernameAndPassword);
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_NFC_USERNAME_AND_PASSWD, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Same action as the single-argument overload, plus an "index" int; the other overload sends
     * no index entry at all.
     */
    public void postNFCUsernameAndPassword(int index, byte[] usernameAndPassword) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putByteArray("NFC_USERNAME_AND_PASSWD", usernameAndPassword);
            params.putInt("index", index);
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_NFC_USERNAME_AND_PASSWD, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postSmartPenPressure(int pressure) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putInt("pressure", pressure);
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        IRemoteConstants.ACTION_IN_SMARTPEN_PREESSURE, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Stored with putByte, so it must be read back as a byte; a Bundle getInt on this key would
     * return the default instead.
     */
    public void postSmartPenButtonCommand(byte subcommand) {
        if (mService != null) {
            final Bundle params = new Bundle();
            params.putByte("subcommand", subcommand);
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_SMARTPEN_SUBCOMMAND, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postAutoTestCommand(String command) {
        if (mService != null) {
            final Bundle params = new Bundle();
            params.putString("command", command);
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_AUTO_TEST_CMD, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postUsbLockStatus(int status) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putInt("status", status);
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_USB_LOCK, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postSupportPcStates() {
        if (mService != null) {
            Bundle params = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_SUPPORT_PC_STATE, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * The status goes under "broadcast_status", a different key from those the inbound
     * broadcast-text case reads.
     */
    public void postMessagePublishStatus(int status) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putInt("broadcast_status", status);
            try {
                mService.sendMessage(McuMailboxes.getID(), IRemoteConstants.ACTION_IN_BROADCAST_TEXT_STATUS, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    /**
     * Hooks default to empty bodies, so a subclass overrides only what it handles and other events
     * are dropped.
     */
    public abstract static class AbsRemoteCallback {
        protected void onTouchInfo(String checksum, String version) {
        };

        protected void onTouchPoint(String point) {
        };

        protected void onEasiNoteStart() {
        };

        protected void onEasiNoteExit() {
        };

        protected void onPCRequestSSIDPassword() {
        };

        protected void onGetPcResult(String result) {
        };

        protected void onInfPublish(int msgMode, int msgTag, String text) {
        };

        protected void onGetNFCResult(int result) {
        };

        protected void onGetUsbLockStatus(int status) {
        };

        protected void onGetPPTPerformingState(int pptstate) {
        };

        protected void onGetSupportPcInfo(Bundle params) {
        };

        protected void onMessagePublish(int broadcastInterval, int broadcastScrollMode, String broadcastContent) {
        };

        protected void onMessagePublishFinish() {
        }
    }

}
