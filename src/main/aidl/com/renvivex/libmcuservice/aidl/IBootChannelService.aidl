package com.renvivex.libmcuservice.aidl;

import android.os.Bundle;
interface IBootChannelService {
    void sendMessage(String id, int action, in Bundle data);
}
