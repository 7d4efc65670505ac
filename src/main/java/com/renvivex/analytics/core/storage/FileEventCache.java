/*
 * Buffers analytics events in memory and stores them as comma-terminated Base64 records in two
 * app-private directories, one for ordinary events and one for crash events. consume routes each
 * record: a crash event goes straight into a fresh crash file, and other events wait in
 * pendingEvents until five have built up, then are appended to a reusable cache file. start hands
 * the decoded records of one file to the ReportCallback, trying crash files before cache files.
 * stop deletes every file handed out since the previous stop. lastConsumeTime links the two sides,
 * so a file that has been handed out is not picked for further appends.
 */
package com.renvivex.analytics.core.storage;

import android.content.Context;

import com.renvivex.analytics.core.AppContext;
import com.renvivex.analytics.core.ReportCallback;
import com.renvivex.analytics.core.ReportCallback.ResultCodes;
import com.renvivex.analytics.core.RecordConsumer;
import com.renvivex.analytics.core.Reporter;
import com.renvivex.analytics.core.event.CrashEvent;
import com.renvivex.analytics.core.event.Event;
import com.renvivex.util.FileUtils;
import com.renvivex.util.LogUtils;
import com.renvivex.util.StreamUtils;
import com.renvivex.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 文件缓存，存储{@link com.renvivex.analytics.core.event.Event}
 */
public class FileEventCache implements RecordConsumer, Reporter {
    /**
     * 文件目录最大内存
     */
    private static final long MAX_CACHE_BYTES = 5 * 1024 * 1024;
    /**
     * 单个文件小于MAX_FILE_BYTES才能追加
     */
    private static final int MAX_FILE_BYTES = 10 * 1024;
    /**
     * 累积事件数量达到MAX_PENDING_EVENTS刷新到文件
     */
    private static final int MAX_PENDING_EVENTS = 5;
    /**
     * 触发上报的阈值
     */
    private static final int UPLOAD_THRESHOLD_BYTES = 50 * 1024;

    /**
     * readLines splits on this character, so a record is read back only once its trailing comma
     * has been written.
     */
    private static final char SEPARATOR = ',';

    /**
     * Holds files passed to the callback by requestCrash or requestEvent. stop deletes them and
     * empties the set.
     */
    private HashSet<File> consumedFiles;

    private File cacheDir;
    private File currentCacheFile;
    private File crashDir;

    private ArrayList<Event> pendingEvents;
    /**
     * Holds the last-modified time of the cache file most recently handed out. isStale compares
     * against it, and volatile makes the write visible to the threads that later flush events.
     */
    private volatile long lastConsumeTime = 0;

    private ReportCallback callback;

    public FileEventCache() {
        initDirs();
        pendingEvents = new ArrayList<>(MAX_PENDING_EVENTS);
        consumedFiles = new HashSet<>();
    }

    private boolean ensureDirectory(File dir) {
        boolean isCreated = true;
        if (!dir.exists()) {
            isCreated = dir.mkdirs();
            LogUtils.logInfo("创建目录|" + dir.getName() + "|" +
                    isCreated);
        }

        return isCreated;
    }

    /**
     * Pending events still in memory are discarded, not written to disk.
     */
    public void clearState() {
        cacheDir = null;
        currentCacheFile = null;
        crashDir = null;
        callback = null;

        if (pendingEvents != null) {
            pendingEvents.clear();
            pendingEvents = null;
        }

        if (consumedFiles != null) {
            consumedFiles.clear();
            consumedFiles = null;
        }
    }

    @Override
    public void consume(Object record) {
        // CrashEvent is tested first because it is also an Event. Other record types are ignored.
        if (record instanceof CrashEvent) {
            writeCrashEvent((CrashEvent) record);
        } else if (record instanceof Event) {
            enqueueEvent((Event) record);
        }
    }

    /**
     * Each crash gets its own new file, so crashes are uploaded one file at a time. Pending
     * ordinary events are flushed right after, so they reach disk along with the crash.
     */
    private void writeCrashEvent(CrashEvent crashEvent) {
        File file = createCrashFile();
        writeEvent(crashEvent, file);

        flushEvents();
    }

    /**
     * 累积事件数量达到MAX_PENDING_EVENTS刷新到文件
     *
     * @param event 需要被写入文件的event
     */
    private void enqueueEvent(Event event) {
        // drainEvents takes the same lock, so each event is either copied into a drain or left for
        // the next one.
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        // The fifth queued event triggers a flush of all five, followed by a size check that may
        // start an upload.
        if (pendingEvents.size() >= MAX_PENDING_EVENTS) {
            flushEvents();

            checkCacheSize();
        }
    }

    /**
     * The crash directory is measured only when the cache directory is under 51,200 bytes. Either
     * directory at or above that size triggers a single onCacheFull.
     */
    private void checkCacheSize() {
        if (callback == null) {
            LogUtils.logError("callBack = null");
            return;
        }
        long fileSize = FileUtils.getFolderSize(cacheDir);
        LogUtils.logDebug("cache size = " + fileSize / 1024 + "KB");
        if (fileSize >= UPLOAD_THRESHOLD_BYTES) {
            callback.onCacheFull();
        } else {
            fileSize = FileUtils.getFolderSize(crashDir);
            LogUtils.logDebug("crash file size = " + fileSize / 1024 + "KB");
            if (fileSize >= UPLOAD_THRESHOLD_BYTES) {
                callback.onCacheFull();
            }
        }
    }

    /**
     * start calls this first, so queued events are on disk before a file is chosen for upload.
     */
    public void flushEvents() {
        LogUtils.logDebug("consumeCustomEvents cache all events|" + pendingEvents
                .size());
        List<Event> eventList = drainEvents();
        for (Event event : eventList) {
            // The target file is looked up for each event, so a batch that pushes a file past
            // 10,240 bytes continues in a new file. Because the size check runs before the write,
            // a file can exceed the limit by one record.
            writeEvent(event, getCacheFile());
        }
    }

    private File getCacheFile() {
        if (isUsable(currentCacheFile)) {
            return currentCacheFile;
        }
        currentCacheFile = createCacheFile();
        return currentCacheFile;
    }

    /**
     * A deleted current file reports lastModified 0, which is at or below lastConsumeTime. It
     * therefore counts as stale and is replaced.
     */
    private boolean isUsable(File file) {
        return file != null && !isStale(file) && isSmallFile(file);
    }

    private synchronized ArrayList<Event> drainEvents() {
        ArrayList<Event> result;
        synchronized (pendingEvents) {
            result = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        return result;
    }

    /**
     * Opens the file in append mode. Any failure is only logged, so the record is lost and the
     * caller is not told.
     */
    public static void appendLine(String line, File file) {
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            fileWriter = new FileWriter(file, true);
            writer = new BufferedWriter(fileWriter);
            byte[] eventBytes = StringUtils.encodeBase64(line);
            writer.write(new String(eventBytes));
            writer.write(SEPARATOR);
            writer.flush();
        } catch (Exception e) {
            LogUtils.logError("strToFile", e);
        } finally {
            StreamUtils.close(writer);
            StreamUtils.close(fileWriter);
        }
    }

    /**
     * Text after the last separator is dropped, and an empty file gives an empty list. An error
     * partway through returns the records decoded so far.
     */
    public static List<String> readLines(File file) {
        FileReader reader = null;
        List<String> lines = new ArrayList<>();
        BufferedReader br = null;
        try {
            reader = new FileReader(file);
            br = new BufferedReader(reader);
            int charInt;
            StringBuilder sb = new StringBuilder();
            while ((charInt = br.read()) != -1) {
                char character = (char) charInt;
                if (SEPARATOR != character) {
                    sb.append(character);
                } else {
                    String line = sb.toString();
                    byte[] lineBytes = line.getBytes();
                    lines.add(StringUtils.decodeBase64(lineBytes));
                    sb = new StringBuilder();
                }
            }
        } catch (Exception e) {
            LogUtils.logError("fileToStrs", e);
        } finally {
            StreamUtils.close(reader);
            StreamUtils.close(br);
        }

        return lines;
    }

    /**
     * Serialization and write errors are logged and the event is dropped, so one bad event does
     * not stop the rest of a batch.
     */
    private void writeEvent(Event event, File file) {
        try {
            String token = event.toJsonString();
            LogUtils.logDebug("saveToFile file=" + file.getName() + "|jsonStr=" + token);
            appendLine(token, file);
        } catch (Exception e) {
            LogUtils.logWarn("saveToFile", e);
        }
    }

    private File createCacheFile() {
        // Trimming runs only when a new file is created, not on every append.
        trimDirectory(cacheDir);

        // If a file with this millisecond name already exists, createFileIfAbsent leaves it alone
        // and it is appended to.
        final String fileName = "cache-" + System.currentTimeMillis();
        File file = new File(cacheDir, fileName);
        createFileIfAbsent(file);
        return file;
    }

    private File createCrashFile() {
        trimDirectory(crashDir);

        final String fileName = "crash-" + System.currentTimeMillis();
        File file = new File(crashDir, fileName);
        createFileIfAbsent(file);
        return file;
    }

    private void createFileIfAbsent(File file) {
        if (!file.exists()) {
            try {
                // When the cache directory is missing, initDirs resolves and recreates both
                // directories before createNewFile runs.
                initDirs();
                boolean result = file.createNewFile();
                LogUtils.logError("genNewFile|" + file.getName() + "|" + result);
            } catch (IOException e) {
                LogUtils.logError("genNewFile", e);
            }
        }
    }

    private void initDirs() {
        // The directories are set up only when cacheDir is unset or gone. A missing crash
        // directory on its own is not recreated here.
        if (cacheDir == null || !cacheDir.exists()) {
            Context context = AppContext.getContext();
            if (context == null) {
                LogUtils.logError("context = null");
                return;
            }

            File filesDir = context.getFilesDir();
            cacheDir = new File(filesDir, "friday_cache");
            if (!cacheDir.exists()) {
                ensureDirectory(cacheDir);
            }

            crashDir = new File(filesDir, "friday_crash");
            if (!crashDir.exists()) {
                ensureDirectory(crashDir);
            }
        }
    }

    private boolean isSmallFile(File file) {
        return file.length() < MAX_FILE_BYTES;
    }

    private boolean isStale(File file) {
        return file.lastModified() <= lastConsumeTime;
    }

    private static void trimDirectory(File dir) {
        if (dir == null) {
            return;
        }
        long size = FileUtils.getFolderSize(dir);
        LogUtils.logDebug("dir = " + dir.getName() + "|cache size = " + size / 1024 + "KB");

        // Once the directory passes 5,242,880 bytes, a single file is deleted per call, so the
        // directory can stay above the limit for several calls.
        if (size > MAX_CACHE_BYTES) {
            final File olderFile = FileUtils.getTimeSortedFile(dir, true);
            if (olderFile != null && olderFile.delete()) {
                LogUtils.logDebug("clean older cache file.name = " + olderFile.getName());
            }
        }
    }

    @Override
    public void start() {
        flushEvents();
        ReportCallback callback = this.callback;
        if (callback == null) {
            LogUtils.logError("callBack = null");
            return;
        }
        // A cache file is requested only when no crash file exists. In that case the callback
        // first gets NO_FILE from requestCrash and then the result of requestEvent.
        if (!requestCrash(callback)) {
            requestEvent(callback);
        }
    }

    @Override
    public void setCallback(ReportCallback callback) {
        this.callback = callback;
    }

    private void requestEvent(ReportCallback callback) {
        File oldestCacheFile = findOldestCacheFile();
        if (oldestCacheFile == null) {
            callback.onResult(ResultCodes.NO_FILE, null);
            return;
        }
        // This file and any file not modified since become stale, so getCacheFile opens a new file
        // instead of appending to one that stop may delete.
        lastConsumeTime = oldestCacheFile.lastModified();
        LogUtils.logInfo("requestEvent|filename|" + oldestCacheFile.getName());

        // The file is recorded before it is read, so stop deletes it even when it is empty or
        // unreadable.
        consumedFiles.add(oldestCacheFile);

        List<String> jsonList = readLines(oldestCacheFile);
        if (jsonList.isEmpty()) {
            callback.onResult(ResultCodes.EMPTY_FILE, null);
        } else {
            callback.onResult(ResultCodes.EVENTS_READ, jsonList);
        }
    }

    private boolean requestCrash(ReportCallback callback) {
        final File oldestCrashFile = findOldestCrashFile();
        final boolean found;
        if (oldestCrashFile == null) {
            callback.onResult(ResultCodes.NO_FILE, null);
            found = false;
        } else {
            LogUtils.logInfo("requestCrash|filename|" + oldestCrashFile.getName());

            consumedFiles.add(oldestCrashFile);

            List<String> jsonList = readLines(oldestCrashFile);
            if (jsonList.isEmpty()) {
                callback.onResult(ResultCodes.EMPTY_FILE, null);
            } else {
                callback.onResult(ResultCodes.EVENTS_READ, jsonList);
            }
            found = true;
        }
        // True whenever a crash file was found, whatever its content, which tells start to skip
        // event files in this cycle.
        return found;
    }

    @Override
    public void stop() {
        // In ReportUploader, this runs from the flush task after a success response or after an
        // empty or unparseable file.
        for (File f : consumedFiles) {
            boolean result = f.delete();
            LogUtils.logDebug("cleanCache|" + f.getName() + "|deleted|" + result);
        }
        consumedFiles.clear();
    }

    private File findOldestCacheFile() {
        return FileUtils.getTimeSortedFile(cacheDir, true);
    }

    private File findOldestCrashFile() {
        return FileUtils.getTimeSortedFile(crashDir, true);
    }
}
