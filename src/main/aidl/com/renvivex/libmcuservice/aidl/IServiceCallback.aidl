package com.renvivex.libmcuservice.aidl;

import android.os.Bundle;
/** Result of a message sent to one of the MCU services: the action code and its data. */
interface IServiceCallback {
    void onCallback(int action, in Bundle data);
}
