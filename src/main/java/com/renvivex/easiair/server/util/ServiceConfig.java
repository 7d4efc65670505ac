/*
 * Gathers configuration constants for the service: four key strings, a connection limit, a retry
 * count, the supported type codes, a debug switch and a base server URL; the private constructor
 * keeps the class from being instantiated.
 */
package com.renvivex.easiair.server.util;

/**
 * 服务的相关配置
 *
 */
public class ServiceConfig {

    /**
     * Key : 服务名称
     */
    public static final String KEY_SERVICE_NAME = "service_name";

    /**
     * Key : service使用的端口
     */
    public static final String KEY_SERVICE_PORT = "service_port";

    /**
     * Key : 用于标识是否注册service
     */
    public static final String KEY_REGISTER_SERVICE = "register_service";

    /**
     * Key : 用于标识uuid
     */
    public static final String KEY_SERVICE_UUID = "service_uuid";

    /**
     * 最大连接数
     */
    public static final int MAX_CONNECTIONS = 100;

    /**
     * 重试次数
     */
    public static final int MAX_RETRY_COUNT = 4;

    /**
     * 当前支持的类型
     */
    public static final int[] SUPPORTED_TYPES = new int[]{ 3, 4, 6, 7, 8, 9, 11 };

    /**
     * 调试开关
     */
    public static final boolean DEBUG = false;

    /**
     * Plain HTTP base address ending in a slash, so relative paths are appended directly.
     */
    public static final String SERVER_URL = "http://203.0.113.10:3000/";

    private ServiceConfig() {
    }
}
