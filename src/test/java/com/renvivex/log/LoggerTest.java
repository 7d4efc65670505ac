/*
 * Initialises the logger, writes one debug line and one error line with an exception, and checks
 * that each lands in its own file named after today's date and a level letter. The log directory
 * follows storage state: the external files directory when media is mounted, else a log folder in
 * the cache. The files may appear after the calls return, so the test polls up to about three
 * seconds for both, then waits 50 ms more before reading them.
 */
package com.renvivex.log;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Daily log files: one file per day and level. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {

    @Test
    public void writesTheDaysFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger.init(app, false, true, 7);
        Logger.d("LoggerTest", "debug line");
        Logger.f("LoggerTest", "error line", new IllegalStateException("boom"));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? app.getExternalFilesDir("log") : new File(app.getCacheDir(), "log");
        File debug = new File(dir, day + "~d~log.log");
        File error = new File(dir, day + "~e~log.log");
        for (int i = 0; i < 300 && !(debug.exists() && error.exists()); i++) Thread.sleep(10);
        Thread.sleep(50);
        // The tag and the message are expected in the file separated by four spaces.
        assertTrue(new String(Files.readAllBytes(debug.toPath()), StandardCharsets.UTF_8).contains("LoggerTest    debug line"));
        String errors = new String(Files.readAllBytes(error.toPath()), StandardCharsets.UTF_8);
        // The error file must hold the exception's class name and message as well as the line
        // itself.
        assertTrue(errors.contains("error line") && errors.contains("IllegalStateException: boom"));
    }
}
