/*
 * Reads file metadata in one directory: the summed size of its direct files, and its oldest or
 * newest entry by modification time. Both return 0 or null instead of throwing when the directory
 * is missing or lists nothing, and log through LogUtils.
 */
package com.renvivex.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {
    private FileUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 获取目录下所有文件的总大小, 忽略子文件夹
     */
    public static long getFolderSize(File directory) {
        long size = 0;
        try {
            // A null or missing directory gives 0. If listFiles returns null because the path is
            // not a directory, the loop throws, the exception is caught below, and 0 is returned.
            if (directory == null || !directory.exists()) {
                return size;
            }
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    size = size + file.length();
                }
            }
        } catch (Exception e) {
            LogUtils.logWarn("getCurrentFolderSize", e);
        }

        return size;
    }

    public static File getTimeSortedFile(File dir, final boolean ascending) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            // 该文件列表已空
            LogUtils.logDebug("getTimeSortedFile|dir:" + dir.getName() + "|size:0");
            return null;
        }

        // A single entry needs no sort. Ascending puts the oldest first, so with modified times
        // 100, 300, 200 it returns the file at 100, and descending returns the one at 300.
        if (files.length > 1) {

            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return this.compareModifiedTime((File) o1, (File) o2);
                }

                public int compareModifiedTime(File file1, File file2) {
                    int modifiedTimeDifference = Long.compare(file1.lastModified(), file2.lastModified());
                    return ascending ? modifiedTimeDifference : -modifiedTimeDifference;
                }
            });
        }
        LogUtils.logDebug("getTimeSortedFile|dir:" + dir.getName() + "|size:" + files.length);

        return files[0];
    }
}
