/*
 * Tracks dongles reported by DongleManager, treats one of them as current, and runs firmware
 * updates, version checks and net.conf access against that dongle. initDongle registers a single
 * listener whose callbacks record a status on each dongle (0 inserted, 1 prepared, 2 error). The
 * listener posts DongleModule actions on the EventBus only for the current dongle, and when that
 * dongle is removed another one is picked and its status is replayed as events. All state is
 * static and shared: the current dongle, the set of known dongles, the cached bundled BuildInfo
 * and a one-shot delay flag. Methods that need a dongle return false or null, or only log, while
 * none is current.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.text.TextUtils;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.dongle.api.jni.Dongle;
import com.renvivex.dongle.api.jni.DongleManager;
import com.renvivex.dongle.inter.DongleListener;
import com.renvivex.dongle.inter.IUpdateListener;
import com.renvivex.dongle.model.BuildInfo;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.handler.DongleModule;
import com.renvivex.easiair.server.ap.ApUtil;
import com.renvivex.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class DongleUtil {
    private static final String LOG_TAG = "DongleUtil";
    private static final String NET_CONF_PATH = "/data/conf/net.conf";
    private static final String BUILD_INFO_PATH = "client/fs/BuildInfo";
    private static final String CLIENT_DIR = "client";


    /**
     * Receives every read, write and update, and is the only dongle whose callbacks reach the
     * EventBus. It is null before the first insertion, and again after its removal when no other
     * dongle is left.
     */
    private static Dongle curDongle;
    /**
     * Holds every inserted dongle that has not yet been removed, and is used to find a
     * replacement; HashSet iteration order decides which one is picked.
     */
    private static Set<Dongle> dongleSet = new HashSet<>(2);

    /**
     * Version info of the client bundled in assets. getLocalBuildInfo fills it lazily, and it is
     * never cleared.
     */
    private static BuildInfo localBuildInfo;

    private DongleUtil() {
    }

    private static DongleListener dongleListener;


    /**
     * A second call does nothing while a listener is registered. After destroyDongle clears the
     * listener, calling this again registers a fresh one.
     */
    public static void initDongle() {
        Logger.d(LOG_TAG, "initDongle");
        if (null == dongleListener) {
            dongleListener = new DongleListener() {
                @Override
                public void onDongleInserted(Dongle dongle) {
                    super.onDongleInserted(dongle);
                    Logger.d(LOG_TAG, "onDongleInserted path:" + dongle.getDevPath());

                    // status 0: inserted
                    dongle.setStatus(0);
                    // Every dongle enters the set, but it becomes current and triggers
                    // actionInserted only if no dongle is current; later dongles wait silently.
                    dongleSet.add(dongle);
                    if (null == curDongle) {
                        curDongle = dongle;
                        EventBus.getInstance().post(new Event(DongleModule.actionInserted));
                    }
                }

                @Override
                public void onDongleRemoved(Dongle dongle) {
                    super.onDongleRemoved(dongle);
                    Logger.d(LOG_TAG, "onDongleRemoved path:" + dongle.getDevPath());
                    dongleSet.remove(dongle);
                    if (dongle.equals(curDongle)) {
                        curDongle = null;

                        // actionRemoved is posted before selectNextDongle runs, so subscribers see
                        // the removal first and then the replayed events of the replacement, if
                        // any.
                        EventBus.getInstance().post(new Event(DongleModule.actionRemoved));
                        selectNextDongle();
                    }

                }

                @Override
                public void onDonglePrepared(Dongle dongle) {
                    super.onDonglePrepared(dongle);
                    Logger.d(LOG_TAG, "onDonglePrepared path:" + dongle.getDevPath());
                    // Blocks the callback thread for one second, and only on the first prepared
                    // callback, before the status is set and actionPrepared is posted.
                    delayOnce();
                    // status 1: prepared
                    dongle.setStatus(1);
                    if (dongle.equals(curDongle)) {
                        EventBus.getInstance().post(new Event(DongleModule.actionPrepared));
                    }
                }

                @Override
                public void onErrorOccurred(Dongle dongle, int errorCode, String errorReason) {
                    super.onErrorOccurred(dongle, errorCode, errorReason);
                    Logger.f(LOG_TAG, "onDongleError path:" + dongle.getDevPath()
                            + ", errorCode:" + errorCode + ", errorReason:" + errorReason);
                    // status 2: error
                    dongle.setStatus(2);
                    if (dongle.equals(curDongle)) {
                        // The error code travels with the event. selectNextDongle later replays
                        // errors with -1, because the received code is not stored.
                        EventBus.getInstance().post(new Event(DongleModule.actionError), errorCode);
                    }
                }
            };

            DongleManager.getInstance().addDongleListener(dongleListener);
        }
    }

    /**
     * Set after the first pause and never reset, not even by destroyDongle, so the one-second wait
     * happens once per process.
     */
    private static boolean delayDone = false;

    private static void delayOnce() {
        if (!delayDone) {
            delayDone = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.d(LOG_TAG, "onDonglePrepared InterruptedException", e);
            }
        }
    }

    /**
     * Example: dongles A and B are inserted, A is current, and B has status 1. Removing A makes B
     * current and posts actionInserted then actionPrepared, the same sequence a fresh dongle would
     * produce. With an empty set curDongle stays null and nothing is posted. A status outside 0..2
     * still makes the dongle current but posts no event.
     */
    private static void selectNextDongle() {
        Dongle dongle = null;

        for (Dongle d : dongleSet) {
            dongle = d;
            break;
        }

        if (null != dongle) {
            curDongle = dongle;
            int status = curDongle.getStatus();
            Logger.d(LOG_TAG, "onNextDongle path:" + curDongle.getDevPath() + ", status:" + status);

            switch (status) {
                case 0: {
                    EventBus.getInstance().post(new Event(DongleModule.actionInserted));
                    break;
                }
                case 1: {
                    EventBus.getInstance().post(new Event(DongleModule.actionInserted));
                    EventBus.getInstance().post(new Event(DongleModule.actionPrepared));
                    break;
                }
                case 2: {
                    EventBus.getInstance().post(new Event(DongleModule.actionInserted));
                    EventBus.getInstance().post(new Event(DongleModule.actionError), -1);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Unregisters the listener and forgets all dongles; the cached BuildInfo and delayDone are
     * kept.
     */
    public static void destroyDongle() {
        Logger.d(LOG_TAG, "destroyDongle");

        if (null != dongleListener) {
            DongleManager.getInstance().removeDongleListener(dongleListener);
            dongleListener = null;
        }

        dongleSet.clear();

        curDongle = null;
    }

    /**
     * Ignored without any log when no dongle is current.
     */
    public static void setLedStatus(int status) {
        if (null != curDongle) {
            curDongle.setLedStatus(status);
        }
    }

    /**
     * Sends the "client" asset directory to the current dongle's updateFirmware, which reports
     * progress and the result to updateListener. With no dongle only a log line is written, and
     * the listener is never called.
     */
    public static void updateClient(IUpdateListener updateListener) {
        if (curDongle != null) {
            Logger.d(LOG_TAG, "updateClient");
            curDongle.updateFirmware(AppContext.getContext().getAssets(), CLIENT_DIR, updateListener);
        } else {
            Logger.f(LOG_TAG, "updateClient error for mCurDongle is null");
        }
    }

    /**
     * Compares versions by string inequality, not by order: bundled "1.2" against dongle "1.3"
     * still returns true, because any difference counts. It returns false when no dongle is
     * current or no bundled version exists, and true when the dongle reports no version.
     */
    public static boolean hasNewVersion(Context context) {
        boolean hasNew = false;
        // This read happens before the dongle check, so the bundled info gets cached even when
        // false is returned for a missing dongle.
        BuildInfo newBuildInfo = getLocalBuildInfo(context);
        if (curDongle == null) {
            Logger.f(LOG_TAG, "hasNewVersion mCurDongle is null");
            return false;
        }

        BuildInfo oldBuildInfo = curDongle.readBuildInfo();
        if (newBuildInfo == null || TextUtils.isEmpty(newBuildInfo.mVersion)) {
            return false;
        }

        if (oldBuildInfo == null || TextUtils.isEmpty(oldBuildInfo.mVersion)) {
            Logger.d(LOG_TAG, "oldBuildInfo is null or oldBuildInfo.mVersion isEmpty");
            return true;
        }

        Logger.d(LOG_TAG, "oldBuildInfo.version:" + oldBuildInfo.mVersion
                + ", newBuildInfo.version:" + newBuildInfo.mVersion);
        if (newBuildInfo.mVersion.equals(oldBuildInfo.mVersion)) {
            hasNew = false;
        } else {
            hasNew = true;
        }

        return hasNew;
    }

    /**
     * Compares the bundled version with one supplied by the caller. As long as a bundled version
     * exists, a null or empty argument counts as different.
     */
    public static boolean isDifferentVersion(Context context, String version) {
        BuildInfo newBuildInfo = getLocalBuildInfo(context);

        if (newBuildInfo == null || TextUtils.isEmpty(newBuildInfo.mVersion)) {
            return false;
        }

        return !newBuildInfo.mVersion.equals(version);
    }

    /**
     * The bundled version is required because ApUtil.buildNetConfig takes it along with netType,
     * and the result is written to net.conf on the dongle. False means one of these: no bundled
     * info, no dongle, null content, a nonzero status, or an IOException.
     */
    public static boolean writeNetConfig(Context context, int netType) {
        boolean result = false;
        BuildInfo newBuildInfo = getLocalBuildInfo(context);
        if (newBuildInfo == null) {
            Logger.f(LOG_TAG, "writeNetConfig failed: localBuildInfo is null");
            return false;
        }

        try {
            result = writeConfig(NET_CONF_PATH, ApUtil.buildNetConfig(netType, newBuildInfo.mVersion));
        } catch (IOException e) {
            Logger.f(LOG_TAG, "writeNetConfig error" + e);
        }

        Logger.d(LOG_TAG, "writeNetConfig result:" + result);

        return result;
    }

    /**
     * Returns the raw bytes of net.conf, or null when no dongle is current or the dongle read
     * yields null. The log decodes the bytes with the platform default charset.
     */
    public static byte[] readNetConfig() {
        byte[] content = null;
        if (curDongle != null) {
            content = curDongle.readFile(NET_CONF_PATH);
        }

        if (content == null) {
            Logger.d(LOG_TAG, "readNetConfig : is null");
        } else {
            Logger.d(LOG_TAG, "readNetConfig :\r\n" + new String(content));
        }

        return content;
    }

    /**
     * Only status code 0 counts as success.
     */
    private static boolean writeConfig(String dstFile, String content) throws IOException {
        boolean result = false;
        if (content == null || curDongle == null) {
            return false;
        }
        int statusCode = curDongle.writeFile(dstFile, content);
        Logger.d(LOG_TAG, "writeConfig statusCode:" + statusCode);
        // 0 means the write succeeded
        if (statusCode == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Copies the stream one byte at a time into memory and decodes it with the default charset. It
     * returns null for a null stream or a read error, and it closes any non-null stream, so
     * callers must not reuse it.
     */
    private static String readStream(InputStream inputStream) {
        String content = null;
        if (inputStream != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                int i;
                while ((i = inputStream.read()) != -1) {
                    baos.write(i);
                }

                content = baos.toString();
            } catch (IOException e) {
                Logger.f(LOG_TAG, "readFileFromInputStream error" + e);
            } finally {
                try {
                    baos.close();
                    inputStream.close();
                } catch (IOException e) {
                    Logger.f(LOG_TAG, "readFileFromInputStream close io" + e);
                }
            }

        }

        return content;
    }

    private static BuildInfo readNewBuildInfo(Context context) {
        try {
            // Opening an asset that does not exist throws, and the catch below turns that into
            // null.
            String content = readStream(context.getAssets().open(BUILD_INFO_PATH));
            if (content != null) {
                // Carriage returns are stripped, so a file saved with CRLF line endings reaches
                // BuildInfo as plain LF lines.
                content = content.replaceAll("\r", "");
                return new BuildInfo(content);
            }
        } catch (Exception e) {
            Logger.f(LOG_TAG, "readNewBuildInfo error" + e);
        }
        return null;
    }

    /**
     * Only a non-null result is cached, so a failed read is retried on the next call.
     */
    private static BuildInfo getLocalBuildInfo(Context context) {
        if (localBuildInfo == null) {
            localBuildInfo = readNewBuildInfo(context);
        }

        return localBuildInfo;
    }

}
