/*
 * Wraps Beta's upgrade API in a lazily created singleton. It tracks an UpdateStatus, passes check
 * results to one UpdateCallback, and keeps a list of DownloadListeners that it attaches to
 * whichever DownloadTask is current. Check results arrive through onCheckResult, and startDownload
 * first replays the strategy task's state to the listeners or else starts a new download;
 * onDownloadComplete or onDownloadError ends the cycle. redirectTaskFile and setDownloadMode
 * change fields inside the library by reflection, and restoreSaveFile puts the first recorded save
 * path back on the task before a manual check or an install.
 */
package com.renvivex.easiair.server.net;

import android.content.Context;

import com.renvivex.commons.utils.ChecksumUtils;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuglyUpdateManager {

    private static final String TAG = "BuglyUpdateHandler";

    //下载状态
    public enum UpdateStatus {
        NORMAL, DOWNLOADING, ERROR, COMPLETE, PAUSED, NO_NEW_VERSION
    }

    /**
     * Folder under Beta.storageDir whose first listed entry is used as the downloaded APK when the
     * task has no save file.
     */
    private static final String apkDir = "/" + AppContext.getContext().getPackageName() + "/.beta/apk/";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile BuglyUpdateManager instance = null;
    private UpdateStatus state = UpdateStatus.NORMAL;

    private UpgradeInfo upgradeInfo;
    private UpdateCallback callback;
    private List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private DownloadTask downloadTask;
    private String savePath;

    /**
     * Controls only the replay in resumeExistingTask; checkCompletedTask notifies listeners
     * whatever this flag is.
     */
    private boolean listenerEnabled;

    public static BuglyUpdateManager getInstance() {
        if (instance == null) {
            synchronized (BuglyUpdateManager.class) {
                if (instance == null) {
                    instance = new BuglyUpdateManager();
                }
            }
        }
        return instance;
    }

    public void checkUpdate(boolean isManual, boolean isSilence) {
        Logger.debug(TAG, "checkUpdate isManual:" + isManual + ", isSilence:" + isSilence);
        if (isManual) {
            // Before a manual check, the task's save file is reset to the recorded savePath.
            restoreSaveFile();
        }
        Beta.checkUpgrade(isManual, isSilence);
    }

    public UpdateStatus getState() {
        return state;
    }

    public void addListener(DownloadListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        // A listener added while the current task has status 2 or 1 is also attached to that task
        // directly. Otherwise it waits in the list until startDownload attaches the whole list.
        if (downloadTask != null && (downloadTask.getStatus() == 2
                || downloadTask.getStatus() == 1)) {
            downloadTask.addListener(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        if (downloadTask != null) {
            downloadTask.removeListener(listener);
        }
    }

    /**
     * If an update exists but no callback is set, state is left unchanged. If a callback is set,
     * an APK already on disk moves state straight to COMPLETE instead of reporting the upgrade.
     */
    public void onCheckResult(boolean hasUpdate, UpgradeInfo info) {
        this.upgradeInfo = info;
        if (hasUpdate) {
            if (callback != null) {
                if (isApkDownloaded(info.apkMd5)) {
                    state = UpdateStatus.COMPLETE;
                    callback.onDownloadComplete();
                } else {
                    callback.onUpgradeAvailable(info);
                }
            }
        } else {
            state = UpdateStatus.NO_NEW_VERSION;
            if (callback != null) {
                callback.onNoUpdate();
            }
        }
    }

    public void setCallback(UpdateCallback updateCallback) {
        callback = updateCallback;
    }

    /**
     * When the strategy task has a save file, the APK counts as downloaded if that file exists and
     * its length equals the task's total length (for example, 2048 of 2048 bytes). The md5 is
     * compared only in the fallback to the local folder.
     */
    public boolean isApkDownloaded(String md5) {
        DownloadTask task = Beta.getStrategyTask();
        if (task.getSaveFile() == null) {
            return checkLocalApkMd5(md5);
        } else {
            return task.getSaveFile() != null && task.getSaveFile().exists()
                    && task.getSaveFile().length() == task.getTotalLength();
        }
    }

    public void clearApkDir() {
        File file = new File(Beta.storageDir + apkDir);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File item : files) {
                item.delete();
            }
        }
    }

    /**
     * Only the first entry listed in the folder is compared against md5, ignoring case.
     */
    private boolean checkLocalApkMd5(String md5) {
        File file = new File(Beta.storageDir + apkDir);
        return file.exists() && file.isDirectory() && file.listFiles().length != 0
                && ChecksumUtils.getFileMD5(file.listFiles()[0]).equalsIgnoreCase(md5);
    }

    /**
     * Only a user action sets DOWNLOADING. If resumeExistingTask turns down the strategy task,
     * Beta.startDownload supplies a new one, Beta.unregisterDownloadListener is called, and every
     * stored listener is attached to that task.
     */
    public void startDownload(boolean isUserAction) {
        //first use download item in strategy
        Logger.debug(TAG, "startDownload: " + isUserAction);
        if (isUserAction) {
            state = UpdateStatus.DOWNLOADING;
        }
        downloadTask = Beta.getStrategyTask();
        if (!resumeExistingTask()) {
            downloadTask = Beta.startDownload();
            if (downloadTask != null) {
                Beta.unregisterDownloadListener();
                for (DownloadListener l : listeners) {
                    downloadTask.addListener(l);
                }
            }
        }
    }

    /**
     * Returns true for a task with status 2 or 1, replaying onReceive or onCompleted to the stored
     * listeners when listenerEnabled is set. A null task or any other status returns false, so the
     * caller starts a new download.
     */
    private boolean resumeExistingTask() {
        if (downloadTask != null && downloadTask.getStatus() == 2) {
            if (listeners != null && listenerEnabled) {
                for (DownloadListener l : listeners) {
                    l.onReceive(downloadTask);
                }
            }
        } else if (downloadTask != null && downloadTask.getStatus() == 1) {
            if (listeners != null && listenerEnabled) {
                for (DownloadListener l : listeners) {
                    l.onCompleted(downloadTask);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public void pauseDownload() {
        Logger.debug(TAG, "stop download");
        state = UpdateStatus.PAUSED;
        Beta.startDownload();
    }

    /**
     * Uses the task's save file, after restoring it to savePath, when there is one. Without it,
     * the first entry of the APK folder is installed, and nothing happens if that folder is
     * missing or empty.
     */
    public void installApk(Context context) {
        if (downloadTask == null) {
            downloadTask = Beta.getStrategyTask();
        }
        restoreSaveFile();
        if (downloadTask != null && downloadTask.getSaveFile() != null) {
            SystemUtil.installApk(context, downloadTask.getSaveFile());
        } else {
            File file = new File(Beta.storageDir + apkDir);
            if (file.exists() && file.isDirectory() && file.listFiles().length > 0) {
                SystemUtil.installApk(context, file.listFiles()[0]);
            }
        }
    }

    public void restoreSaveFile() {
        if (downloadTask != null) {
            redirectTaskFile(downloadTask, savePath, false);
        }
    }

    /**
     * Returns -1 when there is no task; otherwise the fraction saved, for example 512 of 2048
     * bytes gives 0.25.
     */
    public double getDownloadProgress() {
        return downloadTask == null ? -1d
                : (double) downloadTask.getSavedLength() / (double) downloadTask.getTotalLength();
    }

    /**
     * Detaches and clears every listener, so the next download starts with an empty list until
     * addListener is called again.
     */
    public void onDownloadComplete() {
        Logger.debug(TAG, "onDownloadComplete");
        state = UpdateStatus.COMPLETE;
        if (downloadTask != null) {
            for (DownloadListener l : listeners) {
                downloadTask.removeListener(l);
            }
        }
        listeners.clear();
    }

    public void onDownloadError() {
        state = UpdateStatus.ERROR;
        if (callback != null) {
            callback.onDownloadError();
        }
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setListenerEnabled(boolean listenerEnabled) {
        this.listenerEnabled = listenerEnabled;
    }

    public boolean isListenerEnabled() {
        return listenerEnabled;
    }

    /**
     * The first call that sees a task with a save file records its path in savePath, and later
     * calls never overwrite it, so restoreSaveFile always goes back to that first path. isForce
     * selects mode 2, otherwise mode 0, before the task's file is replaced.
     */
    public void redirectTaskFile(DownloadTask task, String path, boolean isForce) {
        if (savePath == null && task != null && task.getSaveFile() != null) {
            //记录更新包存储路径
            savePath = task.getSaveFile().getAbsolutePath();
        }
        if (isForce) {
            setDownloadMode(2);
        } else {
            setDownloadMode(0);
        }
        if (task != null) {
            //反射修改APK存储路径
            Class<?> claz = task.getClass();
            // Tries the field on the task's class and then on each superclass in turn. A failure
            // prints its stack trace and moves up one class; the loop stops after the first
            // successful set or on reaching Object.
            while (claz != Object.class) {
                try {
                    Field field = SystemUtil.findField(claz, "k");
                    field.setAccessible(true);
                    field.set(task, new File(path));
                    field.setAccessible(false);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                claz = claz.getSuperclass();
            }
        }
    }

    private void setDownloadMode(int targetMode) {
        // Reads a holder from a static field of the upgrade class and overwrites the second
        // element of its argument array with targetMode. Any exception is printed and swallowed.
        Class<?> upgradeClass = com.tencent.bugly.beta.upgrade.c.a.getClass();
        try {
            Field holderField = SystemUtil.findField(upgradeClass, "l");
            holderField.setAccessible(true);
            com.tencent.bugly.beta.download.a downloadEntry =
                    (com.tencent.bugly.beta.download.a) holderField.get(com.tencent.bugly.beta.upgrade.c.a);
            holderField.setAccessible(false);

            Field argsField = SystemUtil.findField(downloadEntry.getClass(), "b");
            argsField.setAccessible(true);
            Object[] objects = (Object[]) argsField.get(downloadEntry);
            objects[1] = targetMode;
            argsField.setAccessible(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the outcomes of onCheckResult and onDownloadError. onDownloadComplete fires here
     * only when a check finds the APK already downloaded, never from this class's own
     * onDownloadComplete.
     */
    public interface UpdateCallback {
        void onNoUpdate();

        void onUpgradeAvailable(UpgradeInfo info);

        void onDownloadComplete();

        void onDownloadError();
    }

    /**
     * Reloads downloadTask from the strategy and, when its status is 1, reports onCompleted to
     * every stored listener without checking listenerEnabled.
     */
    public void checkCompletedTask() {
        downloadTask = Beta.getStrategyTask();
        if (downloadTask != null && downloadTask.getStatus() == 1) {
            if (listeners != null) {
                for (DownloadListener l : listeners) {
                    l.onCompleted(downloadTask);
                }
            }
        }
    }
}
