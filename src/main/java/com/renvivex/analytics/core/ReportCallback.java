/*
 * Declares the two ways a cache read reports back: a signal that the cache is full, and a
 * ResultCodes value together with the events as JSON strings.
 */
package com.renvivex.analytics.core;

import com.renvivex.analytics.Constants;

import java.util.List;

/**
 * 上报回调
 */
public interface ReportCallback {

    /**
     * 缓存已满
     */
    void onCacheFull();

    /**
     * 读取缓存文件的结果
     *
     * @param resultCode 结果码
     * @param jsonList 读到的事件
     */
    void onResult(int resultCode, List<String> jsonList);

    /**
     * 结果码
     */
    class ResultCodes {
        public static final int EVENTS_READ = 1001;
        public static final int NO_FILE = 1002;
        public static final int EMPTY_FILE = 1003;
        public static final int CODE_1004 = 1004;

        private ResultCodes() {
            // The constructor throws even when reached by reflection, so ResultCodes is never
            // instantiated.
            throw new IllegalAccessError(Constants.MSG_UTILITY_CLASS);
        }
    }
}
