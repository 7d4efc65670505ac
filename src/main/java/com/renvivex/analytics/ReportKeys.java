/*
 * Defines the string keys that name event types, event parameter fields and error types in report
 * documents. Each nested holder class throws from its constructor, so only its constants are used.
 */
package com.renvivex.analytics;

/**
 * Interface for report document field names
 */
public interface ReportKeys {

    /**
     * 事件类型
     */
    class EventNames {
        public static final String PAGE_VIEW = "page_view";
        public static final String BUTTON_CLICK = "button_click";
        public static final String CRASH = "crash";
        /**
         * ReportAgent.onSessionEnd uses this name for the duration event it queues when a session
         * is replaced.
         */
        public static final String APP_DURATION = "app_duration";

        /**
         * not allowed to instantiate
         */
        protected EventNames() {
            // Protected access still lets a subclass call this, but the throw stops that instance
            // as well.
            throw new IllegalAccessError(Constants.MSG_UTILITY_CLASS);
        }
    }

    /**
     * 参数 KEY
     */
    class ParamKeys {
        /**
         * 事件时间戳
         */
        public static final String TIMESTAMP = "$ts";
        /**
         * 事件code
         */
        public static final String CODE = "$code";
        /**
         * session id
         */
        public static final String SESSION_ID = "session_id";
        /**
         * 页面名称
         */
        public static final String NAME = "name";
        /**
         * 事件携带的值
         */
        public static final String VALUE = "value";
        /**
         * 页面停留时长
         */
        public static final String DURATION = "duration";

        /**
         * Same guard as EventNames: any construction attempt throws.
         */
        protected ParamKeys() {
            throw new IllegalAccessError(Constants.MSG_UTILITY_CLASS);
        }
    }

    /**
     * 错误类型
     */
    class CrashType {
        /**
         * AnalyzeAgent.reportJavaCrash passes this as the type to reportError, so Java crashes are
         * reported as errors of this type.
         */
        public static final String JAVA_CRASH = "JavaCrash";
        public static final String ANR = "ANR";

        protected CrashType() {
            throw new IllegalAccessError(Constants.MSG_UTILITY_CLASS);
        }
    }
}
