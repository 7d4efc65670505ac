/*
 * Holds fixed build constants for the activation library: debug flag off, release build type,
 * empty flavor, and version code 10 named 1.0.10.
 */
package com.renvivex.activatelib;

/**
 * 激活库基础配置
 */
public final class ActivateConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renvivex.activatelib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.10";

}
