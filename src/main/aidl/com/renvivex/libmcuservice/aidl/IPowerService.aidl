package com.renvivex.libmcuservice.aidl;

import android.os.Bundle;
import com.renvivex.libmcuservice.aidl.IServiceCallback;

interface IPowerService {
    void registerCallback(IServiceCallback callback);
    void unregisterCallback(IServiceCallback callback);
    void sendMessage(String id, int action, in Bundle data);
}
