package com.renvivex.analytics.core;

/**
 * 上报器
 */
public interface Reporter {

    /**
     * 启动上报器
     */
    void start();

    /**
     * 停止上报器
     */
    void stop();

    /**
     * 设置上报回调
     */
    void setCallback(ReportCallback callback);
}
