/*
 * Process-wide registry that turns native device events into DongleListener callbacks. Registering
 * the first listener starts native management with this instance, and removing the last one stops
 * it; bStartManage, guarded by the manager's lock, records which side of that transition it is on.
 * Each notify method maps a device path to a shared Dongle through getDongleByPath, creating it on
 * first sight, then calls the matching callback on every registered listener. All listeners
 * therefore see the same Dongle object for a path.
 */
package com.renvivex.dongle.api.jni;

import com.renvivex.dongle.inter.DongleListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Dongle device manager.
 */
public class DongleManager {
    static {
        // Loaded independently of Dongle, so startManage and stopManage are bound even if Dongle
        // was never touched.
        System.loadLibrary("dongle_api");
    }

    //Host dongle device which is inserted to host
    final Set<Dongle> mDongles;
    //Dongle listeners
    final Set<DongleListener> mDongleListeners;
    //Whether native management has been started
    private boolean bStartManage;

    /**
     * Copy-on-write sets let the notify methods iterate a snapshot while other threads add or
     * remove listeners, without ConcurrentModificationException.
     */
    private DongleManager() {
        bStartManage = false;
        mDongleListeners = new CopyOnWriteArraySet<>();
        mDongles = new CopyOnWriteArraySet<>();
    }

    public static DongleManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
     * makes that creation happen once across threads.
     */
    private static class InstanceHolder {
        private static final DongleManager INSTANCE = new DongleManager();
    }

    /**
     * The first listener starts native management. The add and the flag check run under the lock so
     * two concurrent first calls run startManage once.
     */
    public void addDongleListener(DongleListener listener) {
        if (mDongleListeners != null) {
            synchronized (this) {
                mDongleListeners.add(listener);
                if (!bStartManage) {
                    // The flag is set only after startManage returns. If startManage throws,
                    // bStartManage stays false and the next add tries again.
                    startManage(this);
                    bStartManage = true;
                }
            }
        }
    }

    /**
     * Removing the last listener stops native management. The removal and the emptiness check run
     * under the lock before stopManage.
     */
    public void removeDongleListener(DongleListener listener) {
        if (mDongleListeners != null) {
            synchronized (this) {
                mDongleListeners.remove(listener);
                // This also fires when the listener was never registered and the set was already
                // empty, so stopManage can run again while the flag is already false.
                if (mDongleListeners.isEmpty()) {
                    stopManage(this);
                    bStartManage = false;
                }
            }
        }
    }

    private Dongle getDongleByPath(String devPath) {
        // Locking the set makes find-or-create atomic: two concurrent events for a new path both
        // get the same object.
        synchronized (mDongles) {
            for (Dongle dongle : mDongles) {
                if (dongle.getDevPath().equals(devPath)) {
                    return dongle;
                }
            }
            // An unknown path, even one first seen in a removal or error event, gets a fresh
            // Dongle with status 0. notifyDongleRemoved does not take it out of the set.
            Dongle dongle = new Dongle(devPath);
            mDongles.add(dongle);
            return dongle;
        }
    }

    private void notifyDongleInserted(String devPath) {
        Dongle dongle = getDongleByPath(devPath);
        // Iteration walks a snapshot, so a listener that removes itself inside its callback does
        // not disturb the loop. Callbacks run on the calling thread in registration order.
        for (DongleListener listener : mDongleListeners) {
            listener.onDongleInserted(dongle);
        }
    }

    private void notifyDongleRemoved(String devPath) {
        Dongle dongle = getDongleByPath(devPath);
        for (DongleListener listener : mDongleListeners) {
            listener.onDongleRemoved(dongle);
        }
    }

    private void notifyDonglePrepared(String devPath) {
        Dongle dongle = getDongleByPath(devPath);
        for (DongleListener listener : mDongleListeners) {
            listener.onDonglePrepared(dongle);
        }
    }

    private void notifyDongleErrorOccurred(String devPath, int errorCode, String errorInfo) {
        Dongle dongle = getDongleByPath(devPath);
        for (DongleListener listener : mDongleListeners) {
            // The error code and text are passed through unchanged.
            listener.onErrorOccurred(dongle, errorCode, errorInfo);
        }
    }

    private native void startManage(DongleManager dongleManager);

    private native void stopManage(DongleManager dongleManager);
}
