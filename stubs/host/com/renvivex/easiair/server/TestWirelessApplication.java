// Stand-in for the TV around the Application (tests and the start): the MCU service binding and the process name Bugly reads.
package com.renvivex.easiair.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.renvivex.mcuservice.McuService;
import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app as the tests run it (Robolectric picks this class by its name): bindService to the TV's
 * MCU service reaches the stand-in, one for the whole run as on a TV, and Bugly's requests go to
 * a closed port on this machine. Bugly starts its update part only in the process named after the
 * package (it reads /proc/<pid>/cmdline), so the app is given the pid of a small process of that name.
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
        Process named = nameProcess(getPackageName());
        try {
            super.onCreate();
        } finally {
            named.destroy();
        }
    }

    private static Process nameProcess(String name) {
        try {
            Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " cat").start();
            while (!new String(Files.readAllBytes(Paths.get("/proc/" + process.pid() + "/cmdline"))).startsWith(name)) {
                Thread.sleep(1);
            }
            ShadowProcess.setPid((int) process.pid());
            return process;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
