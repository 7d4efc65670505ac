package com.renvivex.libmcuservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IRemoteService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;

public class RemoteBox extends AbstractMailbox {
    private static final String TAG = "RemoteBox";

    private Context mContext;
    private IRemoteService mService;
    private AbsRemoteCallback mCallback;

    RemoteBox(Context context, AbsRemoteCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(int feature, Bundle params) {
            switch (feature) {
                case 8:
                    String checksum = params.getString("KEY_TOUCH_CHECKSUM");
                    mCallback.onTouchInfo(checksum,params.getString("KEY_TOUCH_VERSION"));
                    break;
                case 9:
                    mCallback.onTouchPoint(params.getString("KEY_TOUCH_POINT"));
                    break;
                case 12:
                    mCallback.onPCRequestSSIDPassword();
                    break;
                case 15:
                    String result = params.getString("result");
                    mCallback.onGetPcResult(result);
                    break;
                case 16:
                    int msgMode = params.getInt("mode");
                    int msgTag = params.getInt("params");
                    String msg = params.getString("content");
                    mCallback.onInfPublish(msgMode, msgTag, msg);
                    break;
                case 14:
                    int nfcResult = params.getInt("result");
                    mCallback.onGetNFCResult(nfcResult);
                    break;
                case 17:
                    int status = params.getInt("status");
                    mCallback.onGetUsbLockStatus(status);
                    break;
                case 18:
                    int pptstate = params.getInt("pptstate");
                    mCallback.onGetPPTPerformingState(pptstate);
                    break;
                case 19:
                    mCallback.onGetSupportPcInfo(params);
                    break;
                case 22:
                    int broadcastInterval = params.getInt("broadcast_repeat_time");
                    int broadcastScrollMode = params.getInt("broadcast_scroll_mode");
                    String broadcastContent = params.getString("broadcast_content");
                    mCallback.onMessagePublish(broadcastInterval,broadcastScrollMode,broadcastContent);
                    break;
                case 23:
                    mCallback.onMessagePublishFinish();
                    break;
                default:
                    break;
            }
        }
    };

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

    public void postTouchChecksum() {
        if (mService != null) {
            Bundle params = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(), 7, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postSendSSIDPassword(String ssid, String passwrod) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putString("ssid", ssid);
            params.putString("security", passwrod);
            try {
                mService.sendMessage(McuMailboxes.getID(),
                        9, params);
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
                mService.sendMessage(McuMailboxes.getID(), 13, params);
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
                mService.sendMessage(McuMailboxes.getID(), 14, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postNFCUsernameAndPassword(int index, byte[] usernameAndPassword) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putByteArray("NFC_USERNAME_AND_PASSWD", usernameAndPassword);
            params.putInt("index", index);
            try {
                mService.sendMessage(McuMailboxes.getID(), 14, params);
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
                        12, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postSmartPenButtonCommand(byte subcommand) {
        if (mService != null) {
            final Bundle params = new Bundle();
            params.putByte("subcommand", subcommand);
            try {
                mService.sendMessage(McuMailboxes.getID(), 16, params);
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
                mService.sendMessage(McuMailboxes.getID(), 15, params);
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
                mService.sendMessage(McuMailboxes.getID(), 17, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postSupportPcStates() {
        if (mService != null) {
            Bundle params = new Bundle();
            try {
                mService.sendMessage(McuMailboxes.getID(), 19, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    public void postMessagePublishStatus(int status) {
        if (mService != null) {
            Bundle params = new Bundle();
            params.putInt("broadcast_status", status);
            try {
                mService.sendMessage(McuMailboxes.getID(), 22, params);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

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
