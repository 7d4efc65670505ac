/*
 * Wraps a native AirPlay server behind a Java object. The static block loads the "airplay-android"
 * library and then calls nativeInit once, when the class is loaded. create runs the constructor,
 * which stores the descriptor, service factory and publisher before calling
 * nativeNewAirPlayServer, and rejects the object if its instance handle is still 0. The lifecycle
 * methods (start, stop, release, closeConnection, closeAllConnection, reAnnounceServices) each
 * forward to a native method, while the private getters expose the stored collaborators to the
 * native side.
 */
package com.evrebex.tv.airplay;

import android.support.annotation.NonNull;

import com.evrebex.tv.airplay.beans.AirPlayDeviceDescriptor;
import com.evrebex.tv.airplay.services.IAirPlayServiceFactory;

public class AirPlayServer {
    /**
     * Native handle; only native code can set it, since no Java line assigns it, so 0 after
     * construction means creation failed.
     */
    private long instance;
    /**
     * Used by the create overloads that take no connectionLimit.
     */
    private static final int DEFAULT_CONNECTION_LIMIT = 16;

    // JNI lib load
    static {
        // The library must load before nativeInit, or the native call cannot be linked.
        System.loadLibrary("airplay-android");
        AirPlayServer.nativeInit();
    }

    @SuppressWarnings("unused")
    private static native void nativeInit();
    
    /**
     * connectionLimit and featureModifier go straight to native code; featureModifier may be null,
     * as two overloads pass null.
     */
    public static AirPlayServer create(@NonNull AirPlayDeviceDescriptor descriptor, @NonNull IAirPlayServiceFactory factory,
                                        @NonNull IAirPlayServicePublisher publisher, int connectionLimit, FeatureModifier featureModifier) {
        AirPlayServer server = new AirPlayServer(descriptor, factory, publisher, connectionLimit, featureModifier);
        // A 0 handle becomes IllegalArgumentException, so callers never get an object whose native
        // side was not created.
        if (server.instance == 0) {
            throw new IllegalArgumentException();
        } else {
            return server;
        }
    }

    /**
     * Same as the full create, with a connection limit of 16.
     */
    public static AirPlayServer create(@NonNull AirPlayDeviceDescriptor descriptor, @NonNull IAirPlayServiceFactory factory,
                                        @NonNull IAirPlayServicePublisher publisher, FeatureModifier featureModifier) {
        return create(descriptor, factory, publisher, DEFAULT_CONNECTION_LIMIT, featureModifier);
    }

    /**
     * Same as the full create, with no FeatureModifier (null).
     */
    public static AirPlayServer create(@NonNull AirPlayDeviceDescriptor descriptor, @NonNull IAirPlayServiceFactory factory,
                                        @NonNull IAirPlayServicePublisher publisher, int connectionLimit) {
        return create(descriptor, factory, publisher, connectionLimit, null);
    }

    /**
     * Uses a limit of 16 and no FeatureModifier.
     */
    public static AirPlayServer create(@NonNull AirPlayDeviceDescriptor descriptor, @NonNull IAirPlayServiceFactory factory,
                                        @NonNull IAirPlayServicePublisher publisher) {
        return create(descriptor, factory, publisher, DEFAULT_CONNECTION_LIMIT, null);
    }

    @SuppressWarnings("unused")
    private native void nativeNewAirPlayServer(int connectionLimit, FeatureModifier featureModifier);

    @SuppressWarnings("unused")
    private native void nativeReleaseAirPlayServer();

    @SuppressWarnings("unused")
    private native boolean nativeStartAirPlayServer();

    @SuppressWarnings("unused")
    private native void nativeStopAirPlayServer();

    @SuppressWarnings("unused")
    private native boolean nativeReAnnounceServices();
    
    @SuppressWarnings("unused")
    public native void requestKeyFrame(String connectionId);

    @SuppressWarnings("unused")
    private native void nativeCloseConnection(String connectionId);
    
    @SuppressWarnings("unused")
    private native void nativeCloseAllConnection();

    public void release() {
        this.nativeReleaseAirPlayServer();
    }

    public boolean start() {
        return this.nativeStartAirPlayServer();
    }

    public void stop() {
        this.nativeStopAirPlayServer();
    }

    /**
     * The field is replaced before the native call, so a read through getAirPlayDeviceDescriptor
     * during re-announcing returns the new descriptor.
     */
    public boolean reAnnounceServices(AirPlayDeviceDescriptor desc) {
        this.descriptor = desc;
        return this.nativeReAnnounceServices();
    }

    public void closeConnection(@NonNull String connectionId) {
        this.nativeCloseConnection(connectionId);
    }

    public void closeAllConnection() {
        this.nativeCloseAllConnection();
    }

    private AirPlayDeviceDescriptor descriptor;
    private IAirPlayServicePublisher publisher;
    private IAirPlayServiceFactory serviceFactory;

    private AirPlayServer(AirPlayDeviceDescriptor descriptor, IAirPlayServiceFactory factory,
                          IAirPlayServicePublisher publisher, int connectionLimit, FeatureModifier featureModifier) {
        this.descriptor = descriptor;
        this.serviceFactory = factory;
        this.publisher = publisher;
        // Runs last, after all three fields are set, so native code reading them through the
        // getters during creation sees them filled.
        nativeNewAirPlayServer(connectionLimit, featureModifier);
    }

    /**
     * Private and not called from Java; reached only from outside Java, such as native code.
     */
    @SuppressWarnings("unused")
    private AirPlayDeviceDescriptor getAirPlayDeviceDescriptor() {
        return this.descriptor;
    }

    @SuppressWarnings("unused")
    private IAirPlayServicePublisher getPublisher() {
        return this.publisher;
    }

    @SuppressWarnings("unused")
    private IAirPlayServiceFactory getServiceFactory() {
        return this.serviceFactory;
    }

    private static final String TAG = "AirPlayServer";
}
