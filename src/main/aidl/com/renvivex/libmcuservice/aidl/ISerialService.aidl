package com.renvivex.libmcuservice.aidl;

import com.renvivex.libmcuservice.aidl.IServiceCallback;

interface ISerialService {
    void registerCallback(IServiceCallback callback);
    void unregisterCallback(IServiceCallback callback);
}
