package com.renvivex.easiair.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.renvivex.mcuservice.McuService;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * The app as the tests run it (Robolectric picks this class by its name): bindService to the TV's
 * MCU service reaches the stand-in, one for the whole run as on a TV, and Bugly's requests go to
 * a closed port on this machine.
 */
public class TestWirelessApplication extends WirelessApplication {

    public static McuService.McuBinder mcu;

    @Override
    public void onCreate() {
        Intent intent = new Intent("com.renvivex.mcuservice.McuService").setPackage("com.renvivex.mcuservice");
        if (mcu == null) {
            mcu = new McuService.McuBinder();
        }
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.renvivex.mcuservice", McuService.class.getName()), mcu);
        CrashReport.setHttpProxy("127.0.0.1", 9);
        super.onCreate();
    }
}
