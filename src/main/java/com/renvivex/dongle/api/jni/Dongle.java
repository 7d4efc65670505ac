/*
 * Represents one attached dongle, identified by its device path, and forwards each operation to
 * native code in the dongle_api library. Every wrapper passes that path as the last argument, so
 * native code knows which device to act on. A status field holds one of the STATUS_ values set by
 * callers. Equality and hashing depend only on the path, so DongleManager's set keeps one object
 * per path. readBuildInfo builds on readFile to turn the device's build description into a
 * BuildInfo.
 */
package com.renvivex.dongle.api.jni;

import android.content.res.AssetManager;

import com.renvivex.dongle.inter.IKeyListener;
import com.renvivex.dongle.inter.IUpdateListener;
import com.renvivex.dongle.model.BuildInfo;

/**
 * Dongle device.
 */
public class Dongle {
    /**
     * Values for setStatus and getStatus. setStatus does not check that its argument is one of
     * them, and a new Dongle starts at 0, which equals STATUS_INSERTED.
     */
    public static final int STATUS_INSERTED = 0x00000000;
    public static final int STATUS_PREPARED = 0x00000001;
    public static final int STATUS_ERROR = 0x00000002;

    static {
        // Runs on first class initialisation, so the native methods below are bound before any
        // instance exists. If loading fails, the UnsatisfiedLinkError propagates from that first
        // use of the class.
        System.loadLibrary("dongle_api");
    }

    /**
     * The identity of this object. Only the constructor assigns it, and every native call and
     * equals/hashCode read it.
     */
    private String devPath;
    private int status;

    public Dongle(String devPath) {
        this.devPath = devPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getDevPath() {
        return devPath;
    }

    public BuildInfo readBuildInfo() {
        // The path is read on the device, not the host. The bytes are decoded with the platform
        // default charset, and BuildInfo(String) splits them into key=value lines.
        byte[] buildInfo = readFile("/etc/BuildInfo");
        return new BuildInfo(new String(buildInfo));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Dongle)) return false;
        Dongle dongle = (Dongle) o;
        // Two instances with the same path are equal, which lets a Set hold one Dongle per device
        // path.
        return devPath.equals(dongle.devPath);
    }

    @Override
    public int hashCode() {
        return devPath.hashCode();
    }

    public void addKeyListener(IKeyListener listener) {
        // The listener's hashCode travels with it. removeKeyListener computes it the same way, so
        // a listener whose hashCode changes between the two calls passes a different value on
        // removal.
        addKeyListener(listener, listener.hashCode(), devPath);
    }

    public void removeKeyListener(IKeyListener listener) {
        removeKeyListener(listener, listener.hashCode(), devPath);
    }

    public void clearKeyListener() {
        clearKeyListener(devPath);
    }

    public void startKeyListen() {
        startKeyListen(devPath);
    }

    public void stopKeyListen() {
        stopKeyListen(devPath);
    }

    /**
     * The assets, folder path and listener are handed to native code unchanged.
     */
    public void updateFirmware(AssetManager assets, String folderPath, IUpdateListener listener) {
        updateFirmware(assets, folderPath, listener, devPath);
    }

    public byte[] readFile(String path) {
        return readFile(path, devPath);
    }

    /**
     * writeFile, setLedStatus and deleteFile return the native int result untouched; no Java code
     * here interprets it.
     */
    public int writeFile(String path, String content) {
        return writeFile(path, content, devPath);
    }

    public int setLedStatus(int status) {
        return setLedStatus(status, devPath);
    }

    public int deleteFile(String path) {
        return deleteFile(path, devPath);
    }

    /*
     * Native methods implemented by libdongle_api.so
     */
    private native void addKeyListener(IKeyListener listener, int listenerHashCode, String devPath);

    private native void removeKeyListener(IKeyListener listener, int listenerHashCode, String devPath);

    private native void clearKeyListener(String devPath);

    private native void startKeyListen(String devPath);

    private native void stopKeyListen(String devPath);

    private native void updateFirmware(AssetManager assets, String folderPath, IUpdateListener listener, String devPath);

    private native byte[] readFile(String remotePhysicalPath, String devPath);

    private native int writeFile(String remotePhysicalPath, String content, String devPath);

    private native int setLedStatus(int status, String devPath);

    private native int deleteFile(String remotePhysicalPath, String devPath);
}
