package com.renvivex.libmcuservice.aidl;

import android.os.Bundle;
import com.renvivex.libmcuservice.aidl.IServiceCallback;

interface IEthernetService {
    void registerCallback(IBinder token, String pkg, IServiceCallback callback);
    void unregisterCallback(String pkg, IServiceCallback callback);
    void sendMessage(String id, int action, in Bundle data);
}
