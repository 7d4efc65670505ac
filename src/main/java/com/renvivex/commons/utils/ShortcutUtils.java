/*
 * Adds, removes and checks home-screen shortcuts that start a given activity, using the launcher
 * shortcut broadcasts and the launcher2 favorites provider. addShortcut and delShortcut both build
 * the same explicit launcher intent through getLauncherIntent and send it inside a broadcast that
 * carries the shortcut name. hasShortcut looks the name up by title. The held Context sends the
 * broadcasts and supplies the content resolver.
 */
package com.renvivex.commons.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

public class ShortcutUtils {
	/**
	 * 标记是否重复创建快捷方式
	 */
	public static final String SHORTCUT_DUPLICATE = "duplicate";
	/**
	 * 创建快捷方式
	 */
	public static final String SHORTCUT_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * 删除快捷方式
	 */
	public static final String SHORTCUT_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	/**
	 * 查询桌面快捷方式的地址
	 */
	public static final String SHORTCUT_CONTENT_URI = "content://com.android.launcher2.settings/favorites?notify=true";

	private Context mContext = null;

	public ShortcutUtils(Context context) {
		mContext = context;
	}

	/**
	 * 建立快捷方式
	 * 
	 * @param shortcutName
	 * @param drawID
	 * @param packageName
	 * @param className
	 */
	public void addShortcut(String shortcutName, int drawID, String packageName, String className) {
		Intent shortcut = new Intent(SHORTCUT_INSTALL);
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		// 快捷方式图标
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(mContext, drawID);
		// The icon resource is resolved against mContext's package, so drawID must name a drawable
		// of that package.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		// 不允许重复创建
		shortcut.putExtra(SHORTCUT_DUPLICATE, false);
		Intent lanucherIntent = getLauncherIntent(packageName, className);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, lanucherIntent);
		mContext.sendBroadcast(shortcut);
	}

	/**
	 * 删除快捷方式
	 * 
	 * @param shortcutName
	 * @param packageName
	 * @param className
	 */
	public void delShortcut(String shortcutName, String packageName, String className) {
		Intent shortcut = new Intent(SHORTCUT_UNINSTALL);
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		// Built by the same helper as in addShortcut, so both calls carry identical target intents
		// for the same package and class.
		Intent lanucherIntent = getLauncherIntent(packageName, className);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, lanucherIntent);
		mContext.sendBroadcast(shortcut);
	}

	/**
	 * 判断是否有快捷方式
	 * 
	 * @param shortcutName
	 * @return
	 */
	public boolean hasShortcut(String shortcutName) {
		boolean result = false;
		Uri CONTENT_URI = Uri.parse(SHORTCUT_CONTENT_URI);
		ContentResolver resolver = mContext.getContentResolver();
		// Matches rows whose title equals the name exactly; any matching row makes the result
		// true, and a null cursor counts as no shortcut.
		Cursor cursor = resolver.query(CONTENT_URI, null, "title=?", new String[] { shortcutName }, null);
		if (cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}
		return result;
	}

	private Intent getLauncherIntent(String packageName, String className) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(packageName, className));
		// NEW_TASK is needed to start an activity from outside an activity context, and
		// TASK_ON_HOME places the new task on top of the home screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		return intent;
	}

}
