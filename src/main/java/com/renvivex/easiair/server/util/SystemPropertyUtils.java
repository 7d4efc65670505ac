/*
 * Reads Android system properties by reflection on android.os.SystemProperties, returning the
 * caller's default, or "unknown", when the lookup fails.
 */
package com.renvivex.easiair.server.util;

import java.lang.reflect.Method;

public class SystemPropertyUtils {
    protected static final String UNKNOWN_VALUE = "unknown";

    public SystemPropertyUtils() {
    }

    protected static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;

        try {
            // The inner catch keeps the default on any Exception; the outer one also keeps it on
            // an Error.
            try {
                Class clazz = Class.forName("android.os.SystemProperties");
                Method getMethod = clazz.getMethod("get", new Class[]{Class.forName("java.lang.String"), Class.forName("java.lang.String")});
                // get is static, so the Class object passed as the receiver is ignored.
                value = (String) getMethod.invoke(clazz, new Object[]{key, defaultValue});
            } catch (Exception e) {
                e.printStackTrace();
            }

            return value;
        } catch (Throwable t) {
            return value;
        }
    }

    protected static String getSystemProperty(String key) {
        return getSystemProperty(key, "unknown");
    }
}
