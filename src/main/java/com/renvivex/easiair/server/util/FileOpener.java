package com.renvivex.easiair.server.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.renvivex.commons.utils.ChecksumUtils;
import com.renvivex.easiair.server.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * File helpers for downloads: the cache key (md5 of the content), writing, deleting and opening.
 */
public class FileOpener {

    private FileOpener() {
    }

    /**
     * The md5 of the file's content (upper-case hex), or null when it cannot be read.
     */
    public static String getKey(File file) {
        return ChecksumUtils.getFileMD5(file);
    }

    public static FileOutputStream openOutputStream(File file) throws FileNotFoundException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Opens the file in a viewer chosen by its extension.
     */
    public static void open(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        AppContext.getContext().startActivity(intent);
    }
}
