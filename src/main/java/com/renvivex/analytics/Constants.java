/*
 * Holds fixed configuration values for the agent: cache limits, log level, the cache and crash
 * directory names, the upload endpoint, and the message thrown by utility-class constructors.
 */
package com.renvivex.analytics;

/**
 * Const definition for Friday Report Agent
 */
public class Constants {

    /**
     * Agent config
     */

    public static final int MAX_CACHE_SIZE = 10000;
    public static final int MIN_LOG_LEVEL = 1;
    public static final String MSG_UTILITY_CLASS = "Utility class";

    /**
     * Report storage file
     */
    public static final String CACHE_DIR_NAME = "friday_cache";
    public static final String CRASH_DIR_NAME = "friday_crash";

    /**
     * Throwing here blocks instantiation even through reflection, so only the static constants are
     * ever used.
     */
    private Constants() {
        throw new IllegalAccessError(MSG_UTILITY_CLASS);
    }

    public static final String REPORT_URL = "https://report.example/friday/agent/api/app/v2/report";
}
