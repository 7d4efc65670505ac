package com.renvivex.libmcuservice.aidl;

import android.os.Bundle;
import com.renvivex.libmcuservice.aidl.IServiceCallback;

interface IDeviceDetectService {
    void registerCallback(IServiceCallback callback);
    void unregisterCallback(IServiceCallback callback);
    void sendMessage(String id, int action, in Bundle data);
    boolean getOsdStatus();
    String getTouchChannelStatus();
    boolean getTouchForbinStatus();
    String getRemoteStatus();
    boolean getKeypadLockStatus();
    boolean getChildrenLockStatus();
    String getPCBootStatus();
    String getDefaultChannelStatus();
    String getPowerOnStatus();
    boolean getRemoteDummyStandbyStatus();
    boolean getBLNSwtichStatus();
}
