/*
 * Keeps a running-time counter in a JSON file and a boot-logo marker file on disk.
 * setupTimeStamper prepares the counter file and schedules a repeating handler task that adds ten
 * minutes per tick. getTotalRunningTime reads the stored hours and minutes back as text. If called
 * first, set510Mode moves the counter directory for all later calls. The boot-logo methods use a
 * separate marker file whose presence means the logo is hidden.
 */
package com.renvivex.commons.utils;

import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class StatusUtil {

	private static final String TAG = "StatusUtil";

	private static final String DIR_LOGS_FOR_510 = "/customer_save";
	private static final String DIR_LOGS_FOR_638 = "/tvconfig";

	private static final String DIR_LOGS = "/data/logs";
	/**
	 * Shared by every counter method; set510Mode can only switch it to the 510 directory, never
	 * back.
	 */
	private static String mLogsDir = DIR_LOGS;

	private static final String TOTAL_TIME_FILE_NAME = "total_running_time.json";

	private static final String ITEM_RUNNING_TIME_MINUTES = "Total Running Minutes";
	private static final String ITEM_RUNNING_TIME_HOURS = "Total Running Hours";
	private static final String LOGO_STATUS_FILE_NAME = "default_logo";
	private static final int TIME_STAMP_MILLIS = 10 * 60 * 1000;// 10分钟
	/**
	 * Both equal 10: each tick, every 600000 ms, adds 10 minutes to the stored total.
	 */
	private static final int TIME_STAMP_MINUTE = TIME_STAMP_MILLIS / 60 / 1000;// 10分钟

	public static final String NULL_TIME = "0:0";
	public static final String TIME_SEPARATOR = ":";

	private static File sTimeLogFile;

	private StatusUtil() {
	}

	public static void set510Mode(boolean isTmpLoaded) {
		if (isTmpLoaded) {
			mLogsDir = DIR_LOGS_FOR_510;
		}
	}

	/**
	 * 获取总运行时间, 格式为 时:分
	 */
	public static String getTotalRunningTime() {
		File logDir = new File(mLogsDir);
		if (!logDir.exists()) {
			return NULL_TIME;
		}

		sTimeLogFile = new File(mLogsDir, TOTAL_TIME_FILE_NAME);
		if (!sTimeLogFile.exists() || !sTimeLogFile.canRead()) {
			return NULL_TIME;
		}

		JSONMap jsonMap = new JSONMap(sTimeLogFile);
		if (jsonMap == null) {
			return NULL_TIME;
		}

		if (!jsonMap.has(ITEM_RUNNING_TIME_MINUTES) || !jsonMap.has(ITEM_RUNNING_TIME_HOURS)) {
			return NULL_TIME;
		}

		Integer runningTimeMinute = jsonMap.getInt(ITEM_RUNNING_TIME_MINUTES);
		Integer runningTimeHour = jsonMap.getInt(ITEM_RUNNING_TIME_HOURS);
		if (null == runningTimeMinute || null == runningTimeHour) {
			return NULL_TIME;
		} else {
			// Parts are not zero-padded: 3 hours and 5 minutes read back as 3:5.
			return runningTimeHour + TIME_SEPARATOR + runningTimeMinute;
		}

	}

	/**
	 * 初始化计时器, 每10分钟更新一次运行时间
	 */
	public static void setupTimeStamper(final Handler handler) {
		final File logFile;
		try {
			logFile = getTimeLogFile();
		} catch (IOException e) {
			RLog.e(TAG, "Fail while getting Time log file " + TOTAL_TIME_FILE_NAME, e);
			return;
		}

		// The first update runs one full interval after setup, and each run reposts itself, so
		// calling this twice on a handler doubles the counting rate.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				updateTimeLogFile(logFile);
				handler.postDelayed(this, TIME_STAMP_MILLIS);
			}

		}, TIME_STAMP_MILLIS);
	}

	private static void updateTimeLogFile(File file) {
		JSONMap jsonMap = new JSONMap(file);
		Integer minutes = jsonMap.getInt(ITEM_RUNNING_TIME_MINUTES);
		Integer hours = jsonMap.getInt(ITEM_RUNNING_TIME_HOURS);
		if (minutes == null || hours == null) {
			return;
		} else {
			// Carries minutes into hours: 55 minutes and 2 hours give 65, which becomes 3 hours
			// and 5 minutes.
			int time = minutes + TIME_STAMP_MINUTE;
			int hour = hours + time / 60;
			int minute = time % 60;
			jsonMap.put(ITEM_RUNNING_TIME_HOURS, hour);
			jsonMap.put(ITEM_RUNNING_TIME_MINUTES, minute);
			jsonMap.save(file);
		}
	}

	private static File getTimeLogFile() throws IOException {

		File logDir = new File(mLogsDir);
		if (!logDir.exists()) {
			logDir.mkdirs();
		}

		File file = new File(mLogsDir, TOTAL_TIME_FILE_NAME);
		// A file lacking either key is deleted and recreated, which discards any value it held
		// under the other key.
		if (file.exists()) {
			JSONMap jsonMap = new JSONMap(file);
			if (jsonMap.has(ITEM_RUNNING_TIME_HOURS) && jsonMap.has(ITEM_RUNNING_TIME_MINUTES)) {
				return file;
			} else {
				file.delete();
			}
		}
		boolean result = file.createNewFile();
		if (!result) {
			throw new IOException("Return fail while createNewFile");
		}

		JSONMap jsonMap = new JSONMap();
		// A new counter starts at 10 minutes and 0 hours, so after the first tick it reads 20
		// minutes.
		jsonMap.put(ITEM_RUNNING_TIME_MINUTES, TIME_STAMP_MINUTE);
		jsonMap.put(ITEM_RUNNING_TIME_HOURS, 0);
		jsonMap.save(file);
		return file;
	}

	public static void setShowBootLogo(boolean isTmpLoaded, boolean isShow) {
		File logoStatusFile = new File(isTmpLoaded ? DIR_LOGS_FOR_510 : DIR_LOGS_FOR_638, LOGO_STATUS_FILE_NAME);
		// Only two cases act: showing with a marker present deletes it, and hiding with no marker
		// creates it; the other two cases already match the request.
		if (isShow || logoStatusFile.exists()) {
			if (isShow && logoStatusFile.exists()) {
				logoStatusFile.delete();
			}
		} else {
			try {
				logoStatusFile.createNewFile();
			} catch (IOException e) {
				RLog.e(TAG, "IOException", e);
			}

		}
	}

	public static boolean isShowBootLogo(boolean isTmpLoaded) {
		File logoStatusFile = new File(isTmpLoaded ? DIR_LOGS_FOR_510 : DIR_LOGS_FOR_638, LOGO_STATUS_FILE_NAME);
		return !logoStatusFile.exists(); // 文件存在则代表不显示，文件删除则代表显示
	}

}
