// Stand-in for the TV: runs the app under Robolectric until the process is stopped (the README's start command).
package com.renvivex.host;

import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.screensharepro.server.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Started as a JUnit class (Robolectric runs only in its runner); its name is outside surefire's test patterns.
 * Prints the PIN and the command port the TV shows, and writes each window on screen to target/screen/ every
 * 3 seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Throwable {
        AppHost host = new AppHost();
        host.pointNetworkAtLoopback();
        host.provideMedia();
        File screen = new File("target/screen");
        String shown = "";
        long nextCapture = 0;
        ProcessHandle launcher = ProcessHandle.current().parent().orElse(ProcessHandle.current());
        while (launcher.isAlive()) { // ends with the mvn that runs it
            try {
                if (nextCapture == 0) host.launch(); else host.pump();
            } catch (Throwable crash) {
                // As on the app's main thread: the app's own handler (CrashHandler) takes it.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
                throw crash;
            }
            String pin = host.text(R.id.pin_textView);
            String line = "PIN " + pin + "   command port " + ResponseSender.getInstance().getPort();
            if (pin != null && !line.equals(shown)) {
                shown = line;
                System.out.println(line);
            }
            if (System.currentTimeMillis() >= nextCapture) {
                host.capture(screen);
                nextCapture = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(20);
        }
    }
}
