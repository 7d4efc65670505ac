/*
 * Compile-time constants that describe the build: a debug flag, the package name, the build type,
 * the flavor and version identifiers.
 */
package com.renvivex.easiair.server;

@SuppressWarnings("unused")
public final class AppConfig {

    /**
     * As a static final false, this constant makes any if (AppConfig.DEBUG) block dead code at
     * compile time.
     */
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.renvivex.screensharepro.server";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "oversea";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "1.0.7.1875";
    public static final String BUILD_DATE = "2018-08-14";
    public static final String GIT_HASH = "298902b8";
}
