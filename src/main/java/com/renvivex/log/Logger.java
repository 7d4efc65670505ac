/*
 * Mirrors each message to Logcat when enabled. When init was called in asynchronous mode, it also
 * appends the message on a single background thread to a per-day, per-level text file in the app's
 * log folder. init runs first: it keeps the application context, picks the folder, schedules a
 * sweep of expired files and registers a receiver that repeats the sweep when the date changes.
 * Writing, date parsing and deleting all run on that one executor thread, so the shared
 * SimpleDateFormat fields are used from one thread only.
 */
package com.renvivex.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Logger {
    // 日志目录
    private static String logDir;
    // 上下文
    private static Context appContext;
    // 接收日期变化的广播接收器
    private static DateChangeReceiver receiver;
    // 线程池
    private static ExecutorService executor;

    /**
     * 日志默认保存的天数.
     */
    private static int keepDays = 0;
    /**
     * 日志文件名称。
     */
    private static String logFileName = "log.log";
    /**
     * 日志时间格式。
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Produces the yyyy-MM-dd prefix of every file name, and parseDate reads the same prefix back,
     * so both uses depend on this one pattern.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 是否输出到控制台。
     */
    private static boolean logToLogcat = false;

    /**
     * 初始化日志输出目录。
     */
    private static void initLogDir() {
        // Any exception is printed and swallowed, leaving logDir unchanged (null on first use);
        // write then retries this method and stops if logDir is still null.
        try {
            // 根据SD卡是否存在决定日志目录
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // The per-app external folder is used when external storage is mounted; both
                // branches end the path with a separator.
                logDir = appContext.getExternalFilesDir("log").getPath() + File.separator;
            } else {// 未插入SD卡时选择内置存储目录
                logDir = appContext.getCacheDir() + File.separator + "log" + File.separator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 私有化构造函数，避免实体化对象。
     */
    private Logger() {
        // do nothing
    }

    /**
     * 初始化。
     * <p>
     * 目录默认保存在外置存储目录。参考
     * {@link Context#getExternalFilesDir(String)}
     *
     * @param context      上下文
     * @param logToLogcat  是否打印到控制台
     * @param asynchronous 是否异步
     * @param keepDays     日志保存的天数
     */
    public static void init(@NonNull Context context, boolean logToLogcat, boolean asynchronous, int keepDays) {
        // Keeps the application context, so the static field does not hold the caller's Context.
        appContext = context.getApplicationContext();
        Logger.keepDays = keepDays;
        // An executor exists only in asynchronous mode; without it, log neither writes files nor
        // schedules cleanup, so output goes only to Logcat, or nowhere if logToLogcat is false.
        if (asynchronous) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Must come before scheduleCleanup, which returns early while logDir is null.
        initLogDir();
        Logger.logToLogcat = logToLogcat;
        scheduleCleanup();
        // 注册日期变换的广播接收者，始终保留最近的N天的日志
        if (receiver == null) {
            // Creating the receiver only when the field is null stops repeated init calls from
            // registering a second one.
            receiver = new DateChangeReceiver();
            receiver.register(appContext);
        }

    }

    /**
     * 输出Assert日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#wtf(String, String)
     */
    public static void assertLog(String tag, String msg) {
        // Level 'a' has no branch of its own in log and reaches Log.ASSERT through the final else.
        log('a', tag, msg, null);
    }

    /**
     * 输出Verbose日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#v(String, String)
     */

    public static void verbose(String tag, String msg) {
        log('v', tag, msg, null);
    }


    /**
     * 输出Info日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#i(String, String)
     */
    public static void info(String tag, String msg) {
        log('i', tag, msg, null);
    }


    /**
     * 输出Debug日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#d(String, String)
     */
    public static void debug(String tag, String msg) {
        log('d', tag, msg, null);
    }

    /**
     * 输出Warn日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#w(String, String)
     */
    public static void warn(String tag, String msg) {
        log('w', tag, msg, null);
    }


    /**
     * 输出Error日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#e(String, String)
     */
    public static void error(String tag, String msg) {
        log('e', tag, msg, null);
    }

    /**
     * 输出Assert日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#wtf(String, String, Throwable)
     */
    public static void assertLog(String tag, String msg, Throwable tr) {
        log('a', tag, msg, tr);
    }

    /**
     * 输出Verbose日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#v(String, String, Throwable)
     */
    public static void verbose(String tag, String msg, Throwable tr) {
        log('v', tag, msg, tr);
    }

    /**
     * 输出Info日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#i(String, String, Throwable)
     */
    public static void info(String tag, String msg, Throwable tr) {
        log('i', tag, msg, tr);
    }

    /**
     * 输出Debug日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#d(String, String, Throwable)
     */
    public static void debug(String tag, String msg, Throwable tr) {
        log('d', tag, msg, tr);
    }

    /**
     * 输出Warn日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#w(String, String, Throwable)
     */
    public static void warn(String tag, String msg, Throwable tr) {
        log('w', tag, msg, tr);
    }

    /**
     * 输出Error日志。
     *
     * @param tag 日志TAG
     * @param msg 输出消息
     * @see android.util.Log#e(String, String, Throwable)
     */
    public static void error(String tag, String msg, Throwable tr) {
        log('e', tag, msg, tr);
    }

    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void d(String tag, String msg, Throwable tr) { debug(tag, msg, tr); }
    public static void e(String tag, String msg) { error(tag, msg); }
    public static void e(String tag, String msg, Throwable tr) { error(tag, msg, tr); }
    /**
     * f is an alias for error and logs at level e.
     */
    public static void f(String tag, String msg) { error(tag, msg); }
    public static void f(String tag, String msg, Throwable tr) { error(tag, msg, tr); }


    /**
     * 检查日志目录是否有过期文件待删除。
     */
    private static void scheduleCleanup() {
        // Skips the sweep when no folder was found or init ran without asynchronous mode.
        if (logDir == null || executor == null) {
            return;
        }
        // Deletion is queued on the same executor as writes, so it never overlaps an append.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deleteExpiredLogs();
            }
        });
    }

    /**
     * 打印日志
     *
     * @param level 级别，取值为v,i,d,w,e,a
     * @param tag   TAG，用于过滤
     * @param msg   消息文本
     * @param tr    异常
     */
    private static void log(final char level, final String tag, String msg, Throwable tr) {
        if (tr != null) {
            // The stack trace joins the message, so Logcat and the file get it as one multi-line
            // text.
            msg += "\n" + Log.getStackTraceString(tr);
        }
        if (logToLogcat) {
            if ('e' == level) {
                Log.e(tag, msg);
            } else if ('w' == level) {
                Log.w(tag, msg);
            } else if ('d' == level) {
                Log.d(tag, msg);
            } else if ('i' == level) {
                Log.i(tag, msg);
            } else if ('v' == level) {
                Log.v(tag, msg);

            } else {
                // Any level other than e, w, d, i and v, including 'a', is printed at Log.ASSERT.
                Log.println(Log.ASSERT, tag, msg);
            }
        }
        if (executor != null) {
            // msg is reassigned above, so the anonymous class cannot capture it; this final copy
            // can.
            final String text = msg;
            // Tasks run in submission order on one thread, so lines reach the file in the order
            // log was called.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    write(String.valueOf(level), tag, text);
                }
            });
        }
    }

    /**
     * 写入日志到相应的日志文件。
     *
     * @param tag 日志TAG
     * @param msg log内容
     */
    private static void write(String level, String tag, String msg) {
        if (logDir == null) {
            initLogDir();
        }
        // 日志目录不存在，则终止操作
        if (logDir == null) {
            return;
        }
        Date now = new Date();
        String date = dateFormat.format(now);
        // Timestamp, level, tag and message are separated by four spaces; a multi-line message
        // keeps its own line breaks.
        String log = timeFormat.format(now) + "    " + level + "    " + tag + "    " + msg;
        // One file per day and level, named date~level~log.log; deleteExpiredLogs reads the date
        // before the first ~.
        File logFile = new File(logDir, date + "~" + level + "~" + logFileName);
        // Opens in append mode; try-with-resources closes both writers, which flushes the line.
        try (FileWriter fileWriter = new FileWriter(logFile, true);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(log);
            bufferedWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open is treated as a missing folder and handed to ensureDirAndWrite for one
            // retry.
            ensureDirAndWrite(level, tag, msg);
        }
    }

    /**
     * 确保文件夹存在，并追加写入内容。
     */
    private static void ensureDirAndWrite(String level, String tag, String msg) {
        File dir = new File(logDir);
        // Retries only if the folder was missing and mkdirs succeeded; a second failure then finds
        // the folder present, so the line is printed as an error and dropped instead of looping.
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                write(level, tag, msg);
            }
        }
    }

    /**
     * 删除过期的日志文件。
     */
    private static void deleteExpiredLogs() {
        File dir = new File(logDir);
        if (dir.exists()) {
            final Date expireDate = getExpireDate();
            // The filter keeps only names dated before the cutoff; listFiles may return null when
            // the folder cannot be read, which the next check handles.
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return parseDate(name).before(expireDate);
                }
            });
            if (files != null && files.length != 0) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 获取最早保留日期。
     *
     * @return 日期对象
     */
    private static Date getExpireDate() {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // A lenient Calendar rolls a negative day into earlier months: with keepDays 3 on March 2,
        // day -1 becomes February 27 in a non-leap year, at the current time of day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - keepDays);
        // File dates parse to midnight, so with keepDays 3 the February 28, March 1 and March 2
        // files stay and February 27 goes; with keepDays 0 the cutoff is now, so today's file is
        // older than the cutoff and is deleted too.
        return calendar.getTime();
    }

    /**
     * 解析日期
     *
     * @param fileName 日志文件名，支持以日期开头
     */
    private static Date parseDate(String fileName) {
        Date date;
        try {
            // Parses only the text before the first ~, giving midnight of that day.
            date = dateFormat.parse(fileName.split("~")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            // A name that does not parse gets the current time, which is not before a cutoff built
            // from a non-negative keepDays, so the file is kept.
            date = new Date();
        }
        return date;
    }

    /**
     * 接收日期变化的广播接收器
     */
    static class DateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) {
                // Each date change starts a new sweep, so the retention window keeps moving
                // without another init call.
                scheduleCleanup();
            }
        }

        /**
         * 注册广播。
         */
        public void register(Context context) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
            context.registerReceiver(this, intentFilter);
        }
    }
}
