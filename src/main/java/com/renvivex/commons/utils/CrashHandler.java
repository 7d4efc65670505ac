/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, writes a
 * text report to a crash folder, then kills the process. The report holds the app version, every
 * static field of Build and the throwable's stack traces. Builder creates the handler, which
 * registers itself at that moment, and then fills in folder, app name, callbacks and restart
 * target. When restart is enabled, isRestart reads the timestamps encoded in earlier report names
 * in the same folder to decide whether to schedule the restart activity through AlarmManager.
 * Because the current report is written before that check, the crash being handled counts among
 * them.
 */
package com.renvivex.commons.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误报告.
 */
@SuppressWarnings("WeakerAccess")
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

  /**
   * Receives ex.getMessage(), which can be null; it is called only when restart is not enabled,
   * before the report is written.
   */
  public interface ICrashCallback {

    void onCrash(String msg);
  }

  /**
   * Receives the Throwable itself, under the same condition as ICrashCallback and right after it.
   */
  public interface ICrashHandlerCallback {

    void onCrash(Throwable tr);
  }

  public static class Builder {

    private CrashHandler mCrashHandler;

    public Builder(Context context) {
      // The CrashHandler constructor already replaces the default uncaught-exception handler, so
      // the handler is live from here on, even if build() is never called.
      mCrashHandler = new CrashHandler();
      mCrashHandler.setContext(context);
    }

    public Builder setCrashFolder(String crashFolder) {
      mCrashHandler.setCrashFolder(crashFolder);
      return this;
    }

    public Builder setAppName(String appName) {
      mCrashHandler.setAppName(appName);
      return this;
    }

    public Builder setCrashCallback(ICrashCallback iCrashCallback) {
      mCrashHandler.setCrashCallback(iCrashCallback);
      return this;
    }

    /**
     * Overloads setCrashCallback by parameter type, so a bare null argument would not compile
     * without a cast.
     */
    public Builder setCrashCallback(ICrashHandlerCallback iCrashCallback) {
      mCrashHandler.setCrashHandlerCallback(iCrashCallback);
      return this;
    }

    /**
     * Enabling restart also suppresses both crash callbacks in handleException.
     */
    public Builder setRestartPackageAndClass(String packageName,
        String clazz, boolean restart) {
      mCrashHandler.setRestartPackageAndClass(packageName, clazz, restart);
      return this;
    }

    public CrashHandler build() {
      return mCrashHandler;
    }
  }

  private static final String TAG = "CrashHandler";
  private static final String VERSION_NAME = "versionName";
  private static final String VERSION_CODE = "versionCode";

  private static final String CRASH_REPORTER_EXTENSION = ".txt";
  /**
   * 异常退出程序程序
   */
  private static final int PROGRAM_ERROR_EXIT_CODE = -1;
  /**
   * 20 * 1000 = 20000 ms, the window within which recent reports count against a restart.
   */
  private static final int DEFAULT_CRASH_TIME_LIMIT = 20 * 1000; // 20 seconds
  private static final int DEFAULT_CRASH_COUNT_LIMIT = 3;
  private static final String DEFAULT_VERSION_NAME = "not set";
  /**
   * A report name split on CRASH_SPLIT must yield at least the app-name part and the timestamp
   * part.
   */
  private static final int MIN_FILE_NAME_SUB_DATE_STRING_LENGTH = 2;
  private static final String DATE_FORMAT = "yy-MM-dd-HH-mm-ss";
  private static final String CRASH_SPLIT = "-crash-";
  /**
   * File names are written and parsed with this one format, so they must change together; it has
   * second resolution, and two crashes in the same second under the same app name map to one file,
   * which FileOutputStream overwrites.
   */
  private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT);
  private String mAppName;
  /**
   * The folder path ends with a separator because saveCrashInfoToFile concatenates it directly
   * with the file name; a folder given to setCrashFolder needs the same trailing separator.
   */
  private String mCrashFolder = Environment.getExternalStorageDirectory()
      + File.separator + ".crash"
      + File.separator;

  // 程序的Context对象
  private Context mContext;

  // 用来存储设备信息和异常信息
  private HashMap<String, String> mDeviceCrashInfo = new HashMap<String, String>();

  // 系统默认的UncaughtException处理类
  private Thread.UncaughtExceptionHandler mDefaultHandler;

  // 重启的时间限制，一定时间内重启的次数
  private int mCrashTimeLimit = DEFAULT_CRASH_TIME_LIMIT;
  private int mCrashCountLimit = DEFAULT_CRASH_COUNT_LIMIT;

  // 重启时间
  private static final int SLEEP_INTERVAL = 3000;

  // 重启activity
  private String mPackageName;
  private String mClassName;
  private static final int RESTART_TIME = 3000;
  // 是否重新启动
  private boolean mIsRestart;
  private ICrashCallback mCrashCallback;
  private ICrashHandlerCallback mCrashHandlerCallback;

  /**
   * 私有构造函数,获取UncaughtException处理器
   */
  private CrashHandler() {
    // 获取系统默认的UncaughtException处理器
    mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    // 设置该CrashHandler为程序的默认处理器
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  /**
   * Package-private and not reachable through Builder, so the defaults apply unless code in this
   * package calls it.
   */
  void setCrashTimeLimit(int limit) {
    this.mCrashTimeLimit = limit;
  }

  void setCrashCountLimit(int limit) {
    this.mCrashCountLimit = limit;
  }

  void setRestartPackageAndClass(String packageName, String className, boolean isRestart) {
    this.mPackageName = packageName;
    this.mClassName = className;
    this.mIsRestart = isRestart;
  }

  void setAppName(String value) {
    this.mAppName = value;
  }

  void setCrashFolder(String value) {
    this.mCrashFolder = value;
  }

  void setCrashCallback(ICrashCallback value) {
    this.mCrashCallback = value;
  }

  void setCrashHandlerCallback(ICrashHandlerCallback value) {
    this.mCrashHandlerCallback = value;
  }

  void setContext(Context context) {
    this.mContext = context;
  }

  /**
   * @param msg 要通知出去的msg
   */
  private void fireCrashCallback(String msg) {
    if (mCrashCallback != null) {
      mCrashCallback.onCrash(msg);
    }
  }

  /**
   * @param tr 要通知出去的throwable
   */
  private void fireCrashCallback(Throwable tr) {
    if (mCrashHandlerCallback != null) {
      mCrashHandlerCallback.onCrash(tr);
    }
  }

  /**
   * 当UncaughtException发生时会转入该函数来处理
   */
  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    // handleException collects and saves the report; the else branch then restarts or waits, and
    // always kills the process.
    if (!handleException(ex) && mDefaultHandler != null) {
      // 如果用户没有处理则让系统默认的异常处理器来处理
      mDefaultHandler.uncaughtException(thread, ex);
    } else {
      // The flag says restart is wanted; isRestart then vetoes it when too many recent reports
      // exist.
      if (mIsRestart && isRestart()) {
        // 等待一段时间再重启
        RLog.e(TAG, "schedule restart");
        Intent intent = new Intent();
        intent.setClassName(mPackageName, mClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        PendingIntent restartIntent = PendingIntent.getActivity(
            mContext, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(
            Context.ALARM_SERVICE);
        // The alarm is held by the system, so it still fires RESTART_TIME (3000 ms) after the
        // process is killed below.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_TIME,
            restartIntent); // RESTART_TIME 毫秒后重启应用
      } else {
        try {
          // Without a restart, the kill is delayed by SLEEP_INTERVAL (3000 ms).
          Thread.sleep(SLEEP_INTERVAL);
        } catch (Exception e) {
          RLog.e(TAG, "got error:" + e);
        }
      }
      // killProcess ends the process at once; System.exit follows only if it returns.
      android.os.Process.killProcess(android.os
          .Process.myPid());
      System.exit(PROGRAM_ERROR_EXIT_CODE);
    }
  }

  /**
   * 自定义错误处理,收集错误信息 保存错误报告等操作均在此完成.
   *
   * @param ex 异常
   * @return true:如果处理了该异常信息;否则返回false.
   */
  private boolean handleException(Throwable ex) {
    if (ex != null) {
      String msg = ex.getMessage();
      // With restart enabled neither callback fires.
      if (!mIsRestart) {
        fireCrashCallback(msg);
        fireCrashCallback(ex);
      }
      // 收集设备参数信息
      collectCrashDeviceInfo(mContext);
      // 保存日志文件
      saveCrashInfoToFile(getCrashInfo(ex));
    }
    return true;
  }

  /**
   * 收集设备参数信息
   *
   * @param context Context
   */
  private void collectCrashDeviceInfo(Context context) {
    try {
      // 获取应用包管理器
      PackageManager pm = context.getPackageManager();
      // 获取应用信息
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
          PackageManager.GET_ACTIVITIES);
      // Version entries go in first; Build fields follow, keyed by their field names.
      if (pi != null) {
        // versionName 和 versionCode 不为空
        String versionName = pi.versionName == null ? DEFAULT_VERSION_NAME
            : pi.versionName;
        // 记录到HashMap
        mDeviceCrashInfo.put(VERSION_NAME, versionName);
        mDeviceCrashInfo.put(VERSION_CODE, "" + pi.versionCode);
        // 通过反射获取系统的硬件信息
        Field[] fields = Build.class.getDeclaredFields();
        // An exception thrown inside the loop ends it, but entries already put stay in the map and
        // go into the report.
        for (Field field : fields) {
          // 暴力反射
          field.setAccessible(true);
          String fieldValue = field.get(null).toString();
          String fieldName = field.getName();
          // 通过反射获取的系统硬件信息写到HashMap
          mDeviceCrashInfo.put(fieldName, fieldValue);
          mDeviceCrashInfo.put(fieldName, fieldValue);
          RLog.v(TAG, field.getName() + " : " + field.get(null));
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      RLog.e(TAG, "got error while collecting package info:" + e);
    } catch (IllegalAccessException e) {
      RLog.e(TAG, e);
    } catch (IllegalArgumentException e) {
      RLog.e(TAG, e);
    }
  }

  /**
   * 保存错误信息到文件中
   *
   * @param ex 错误信息
   */
  private void saveCrashInfoToFile(String ex) {
    // The timestamp is taken when the report is saved, so with app name "MyApp" the name has the
    // form MyApp-crash-<yy-MM-dd-HH-mm-ss>.txt; an unset app name gives the prefix "null".
    String dateString = SIMPLE_DATE_FORMAT.format(new Date());
    String fileName = mAppName + CRASH_SPLIT + dateString + CRASH_REPORTER_EXTENSION;
    // Nothing is written while external storage is not mounted, and isRestart then allows restart.
    if (Environment.MEDIA_MOUNTED.equals(Environment
        .getExternalStorageState())) {
      File dir = new File(mCrashFolder);
      if (!dir.exists()) {
        // The result of mkdirs is not checked; if the folder is missing the open below throws
        // IOException, which is logged.
        dir.mkdirs();
      }

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(mCrashFolder + fileName);
        fos.write(ex.getBytes());
        fos.flush();
      } catch (IOException e) {
        RLog.e(TAG, e);
      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
            RLog.e(TAG, e);
          }
        }
      }
    }
  }

  /**
   * Device info comes first, then a blank line, then the throwable's message and traces.
   */
  private String getCrashInfo(Throwable ex) {
    StringBuilder result = new StringBuilder();
    // 获取设备信息
    result.append(getDevicesInfo());
    // 获取异常信息
    result.append(getThrowableInfo(ex));
    return result.toString();
  }

  /**
   * get info from Throwable
   *
   * @param ex Throwable
   * @return a String from Throwable
   */
  public static String getThrowableInfo(Throwable ex) {
    StringBuilder writer = new StringBuilder();
    // The first line is the message, or "null" when there is none.
    writer.append(ex.getMessage() + "\n");
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);
    Throwable cause = ex.getCause();
    // Each cause in the chain is printed again after the full trace, which already has its own
    // "Caused by" sections.
    while (cause != null) {
      cause.printStackTrace(pw);
      cause = cause.getCause();
    }
    writer.append(sw.toString());
    pw.close();
    return writer.toString();
  }

  // 获取设备信息
  private String getDevicesInfo() {
    StringBuilder writer = new StringBuilder();
    // HashMap iteration has no fixed order, so the key lines come out in no particular order.
    for (Map.Entry<String, String> entry : mDeviceCrashInfo.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      writer.append(key + " = " + value + "\n");
    }
    writer.append("\n");
    return writer.toString();
  }

  /**
   * Restart is refused only when the newest mCrashCountLimit parsed reports all fall within
   * mCrashTimeLimit of now. One older report among them allows it. With the defaults 3 and 20000
   * ms, reports 2 s, 9 s and 15 s old give false, while 2 s, 9 s and 25 s old give true. Fewer
   * reports than the limit give true. Unmounted storage or a folder that cannot be created or
   * listed gives true.
   */
  private boolean isRestart() {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return true;
    }
    File dir = new File(mCrashFolder);
    dir.mkdirs();
    if (dir.exists()) {
      // 获取本应用的所有错误信息文件
      File[] files = dir.listFiles();
      if (files == null) {
        return true;
      }
      ArrayList<Long> dates = new ArrayList<Long>();
      for (File file : files) {
        String fileName = file.getName();
        // String.valueOf turns an unset app name into "null", the same prefix the save path writes
        // in that case.
        if (fileName.startsWith(String.valueOf(mAppName))) {
          // 不合法,忽略
          String[] split = fileName.split(CRASH_SPLIT);
          if (split.length >= MIN_FILE_NAME_SUB_DATE_STRING_LENGTH) {
            RLog.e(TAG, split[1]);
            // 1 获取其中日期部分
            String dateSubStr = split[1].substring(0,
                split[1].length() - CRASH_REPORTER_EXTENSION.length());
            // 2 使用SIMPLE_DATE_FORMAT解析
            try {
              Date date = SIMPLE_DATE_FORMAT.parse(dateSubStr);
              // 3 将解析获得的Date的时间戳放到数组里
              dates.add(date.getTime());
            } catch (ParseException e) {
              RLog.e(TAG, "an error occured while parse crash file...:" + e);
            }
          }
        }
      }
      // 4 对数组进行排序,从大到小
      Collections.sort(dates, new Comparator<Long>() {
        @Override
        public int compare(Long o1, Long o2) {
          // The arguments are reversed, so timestamps are sorted newest first.
          return o2.compareTo(o1);
        }
      });
      long curTime = System.currentTimeMillis();
      // 最近几次错误中若有超出时间限制的,则允许重启
      int count = 0;
      while (count < mCrashCountLimit && count < dates.size()) {
        long t = dates.get(count);
        if (curTime - t > mCrashTimeLimit) {
          return true;
        }
        count++;
      }
      return count < mCrashCountLimit;
    }
    return true;
  }
}
