/*
 * Static helpers for the dongle library. They look up a key in the settings content provider,
 * compute MD5 hex digests of a stream or file, convert bytes to hex, and map a slash-separated
 * relative name onto a directory. The digest methods read in 200 KiB chunks and pass the digest
 * bytes to bytesToHexString, giving a lowercase 32-character result. getString and the digest
 * methods log failures and report them through their return value rather than by throwing.
 */
package com.renvivex.dongle.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();

    private CommonUtils() {
    }

    public static String getString(Context context, String key) {
        String ret = "";
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            // The key is the sole projection column, and the value comes from column 0 of the
            // first row. No rows, a null cursor or any exception leaves the result as an empty
            // string.
            cursor = resolver.query(DongleConstant.COOMMON_URI, new String[]{key}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
        } catch (Exception e) {
            RLog.e(TAG, "Preferences#getString error, maybe URI is wrong.", e);
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on every path, including after an
                // exception.
                cursor.close();
            }
        }

        return ret;
    }

    public static String makeMd5(InputStream inputStream) {
        MessageDigest messagedigest;
        if (inputStream == null) {
            // A null stream returns the same fixed constant that makeMd5(File) returns for a
            // zero-length file, without creating a digest.
            return "d41d8cd98f00b204e9800998ecf8427e";
        }
        int bufferSize = 200 * 1024;
        byte[] buffer = new byte[bufferSize];
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            if (messagedigest == null) {
                return "";
            }
            int len = 0;
            // Only the len bytes actually read are fed to the digest, so a short final read adds
            // no stale buffer contents.
            while ((len = inputStream.read(buffer)) != -1) {
                messagedigest.update(buffer, 0, len);
            }
            // The stream is closed after a full read. An exception returns an empty string, which
            // callers must tell apart from a real digest.
            inputStream.close();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "";
        }

        return bytesToHexString(messagedigest.digest());
    }

    public static String makeMd5(File file) {
        if (!file.exists()) {
            // Returns this message instead of a hex digest, so it never equals a real digest
            // string.
            return "File Not Found";
        }
        if (file.length() == 0) {
            return "d41d8cd98f00b204e9800998ecf8427e";
        }

        FileInputStream in = null;
        MessageDigest messagedigest;

        int bufferSize = 200 * 1024;
        byte[] buffer = new byte[bufferSize];
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            if (messagedigest == null) {
                return "";
            }

            in = new FileInputStream(file);
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                messagedigest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            return "";
        }

        return bytesToHexString(messagedigest.digest());
    }

    public static String bytesToHexString(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // Example: byte 0xA5 is -91. b >>> 4 first widens it to int with sign extension, so
            // the mask to the low four bits is what yields 0xA. Then b & 0x0F yields 5, giving
            // "a5".
            v = b >>> 4 & 0x0F;
            hexChars[i * 2] = hexArray[v];
            v = b & 0x0F;
            hexChars[i * 2 + 1] = hexArray[v];

        }
        return new String(hexChars);
    }

    public static File getRealFileName(String folder, String fileName) {
        String targetFolder;
        // Example: folder "out" and name "a/b/c.txt" split into a, b and c.txt. This gives
        // directory out/a/b, created if missing, and returns out/a/b/c.txt. A name without a slash
        // creates nothing.
        String subFolders[] = fileName.split("/");
        File folderFile = new File(folder);
        if (subFolders.length > 1) {
            for (int j = 0; j < subFolders.length - 1; j++) {
                targetFolder = subFolders[j];
                folderFile = new File(folderFile, targetFolder);
            }
            if (!folderFile.exists()) {
                // Only the parent directories are created; the file itself is not.
                folderFile.mkdirs();
            }
            fileName = subFolders[subFolders.length - 1];
        }
        folderFile = new File(folderFile, fileName);
        return folderFile;
    }

}
