/*
 * Groups integer identifiers for string resources in a nested holder class.
 */
package com.renvivex.analytics;

/**
 * App 相关资源定义
 */
public final class AppResources {

    /**
     * 字符串资源定义
     */
    public static final class StringResources {
        public static final int app_name = 2131230800;
    }
}
