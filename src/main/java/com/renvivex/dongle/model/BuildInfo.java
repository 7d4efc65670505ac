/*
 * Parses a dongle firmware build description made of key=value lines into eight string fields, and
 * compares two such descriptions. The input is either a local file or text already read off the
 * device. Both constructors first reset every field to an empty string, then feed each line to
 * parserLine, so any key absent from the input stays empty and isValid reports false. isNewerThan
 * combines isValid, compareVersions and the shared date pattern. toString writes the fields back
 * in the key=value form the parser reads.
 */
package com.renvivex.dongle.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BuildInfo {
    /**
     * Pattern for mDate followed directly by mTime: mDate supplies the yyyyMMdd part and mTime the
     * HHmmss part.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    //Dongle firmware version
    public String mVersion;
    //Dongle firmware product name
    public String mProduct;
    //Dongle firmware compile host name
    public String mHostname;
    //Dongle firmware compile user
    public String mUser;
    //Dongle firmware compile date
    public String mDate;
    //Dongle firmware compile time
    public String mTime;
    //Dongle firmware code commit id
    public String mCommit;
    //Dongle firmware code branch
    public String mBranch;

    /**
     * Any exception while opening or reading is logged and swallowed, keeping the fields parsed
     * before it. The reader is closed in finally whether or not reading failed.
     */
    public BuildInfo(File buildInfo) {
        reset();
        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(buildInfo));
            while ((line = reader.readLine()) != null) {
                parserLine(line);
            }
        } catch (Exception e) {
            Log.e("BuildInfo", "e=" + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("BuildInfo", "e=" + e.toString());
                }
            }
        }
    }

    public BuildInfo(String text) {
        reset();
        // Splits on newline only. An empty text yields one empty line, which matches no key and
        // leaves every field empty.
        for (String line : text.split("\n")) {
            parserLine(line);
        }
    }

    /**
     * Prefixes are checked in a fixed, case-sensitive order, and at most one field is set per
     * line. A key seen twice keeps its last value, and unknown lines are ignored. The value is
     * everything after the prefix, so "version= 1.2" stores " 1.2" with its leading space.
     */
    private void parserLine(String line) {
        if (line.startsWith("version=")) {
            mVersion = line.substring("version=".length());
        } else if (line.startsWith("product=")) {
            mProduct = line.substring("product=".length());
        } else if (line.startsWith("hostname=")) {
            mHostname = line.substring("hostname=".length());
        } else if (line.startsWith("user=")) {
            mUser = line.substring("user=".length());
        } else if (line.startsWith("date=")) {
            mDate = line.substring("date=".length());
        } else if (line.startsWith("time=")) {
            mTime = line.substring("time=".length());
        } else if (line.startsWith("commit=")) {
            mCommit = line.substring("commit=".length());
        } else if (line.startsWith("branch=")) {
            mBranch = line.substring("branch=".length());
        }
    }

    /**
     * Guarantees no field is null, which isValid and the string concatenation in isNewerThan rely
     * on.
     */
    private void reset() {
        mVersion = "";
        mProduct = "";
        mHostname = "";
        mUser = "";
        mDate = "";
        mTime = "";
        mCommit = "";
        mBranch = "";
    }

    /**
     * True only when both sides are valid, the products match, this version is not lower, and this
     * build time is strictly later. Versions compare by their dotted parts, numbers by value, so
     * "1.10" is above "1.9". A parse failure gives false.
     */
    public boolean isNewerThan(BuildInfo buildInfo) {
        boolean newer = false;
        // The argument is dereferenced here, so it must not be null.
        if (isValid() && buildInfo.isValid()) {
            if (buildInfo.mProduct.equals(mProduct)
                    && compareVersions(mVersion, buildInfo.mVersion) >= 0) {
                try {
                    // Both strings parse as one instant each. If the two instants are equal, the
                    // result is false, because after() is strict.
                    Date date = sdf.parse(buildInfo.mDate + buildInfo.mTime);
                    Date myDate = sdf.parse(mDate + mTime);
                    newer = myDate.after(date);
                } catch (ParseException e) {
                    // A parse failure only prints a stack trace, and newer stays false.
                    e.printStackTrace();
                }
            }
        }
        return newer;
    }

    /**
     * Compares dot-separated parts in order and returns at the first difference. For "2.0.1"
     * against "2.0", the shared parts are equal, so the result is 3 - 2 = 1 and the longer version
     * ranks higher. For "1.2b" against "1.10", "2b" is not all digits, so it compares as text: '2'
     * - '1' = 1.
     */
    private static int compareVersions(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.min(parts.length, otherParts.length); i++) {
            // A run of at most 18 digits always fits in a long, so parseLong cannot overflow.
            // Longer or non-digit parts fall back to String.compareTo, where "9" sorts after "10".
            int diff = parts[i].matches("\\d{1,18}") && otherParts[i].matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(parts[i]), Long.parseLong(otherParts[i]))
                    : parts[i].compareTo(otherParts[i]);
            if (diff != 0) {
                return diff;
            }
        }
        // Returns a magnitude, not just -1, 0 or 1; isNewerThan tests only its sign.
        return parts.length - otherParts.length;
    }

    /**
     * All eight fields must be non-empty. A whitespace-only value counts as present.
     */
    public boolean isValid() {
        return !mVersion.isEmpty() && !mProduct.isEmpty()
                && !mHostname.isEmpty() && !mUser.isEmpty()
                && !mDate.isEmpty() && !mTime.isEmpty()
                && !mCommit.isEmpty() && !mBranch.isEmpty();
    }

    @Override
    public String toString() {
        // Parsing this output with BuildInfo(String) restores the same field values, since the
        // parser never stores a value containing a newline.
        StringBuilder sb = new StringBuilder();
        sb.append("version=").append(mVersion);
        sb.append("\nproduct=").append(mProduct);
        sb.append("\nhostname=").append(mHostname);
        sb.append("\nuser=").append(mUser);
        sb.append("\ndate=").append(mDate);
        sb.append("\ntime=").append(mTime);
        sb.append("\ncommit=").append(mCommit);
        sb.append("\nbranch=").append(mBranch);
        return sb.toString();
    }
}
