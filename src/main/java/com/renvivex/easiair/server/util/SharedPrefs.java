/*
 * Stores and reads typed values in one private SharedPreferences file named "swst", fetched from
 * the application context on every call. Writes run under the class lock and are persisted through
 * ApplyCompat. Reads take no lock and choose a typed getter from the runtime type of the default
 * value, so a key must be read with the type it was written with.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.renvivex.easiair.server.AppContext;
import com.renvivex.log.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class SharedPrefs {
    /**
     * Renaming this file name leaves values saved under the old name unread.
     */
    private static final String PREFS_NAME = "swst";
    private static final String TAG = SharedPrefs.class.getSimpleName();

    private SharedPrefs() {
    }

    /**
     * The runtime type of value picks the editor method. Null goes through putString, which
     * SharedPreferences treats as removing the key. Any other type is saved as its toString(), so
     * Double 1.5 becomes the string "1.5".
     */
    public static void putValue(String key, Object value) {
        // The class lock serializes edits made through this class; the reads below do not take it.
        synchronized (SharedPrefs.class) {
            Editor editor = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            if (value == null) {
                editor.putString(key, (String) null);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, ((Integer) value).intValue());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Float) {
                editor.putFloat(key, ((Float) value).floatValue());
            } else if (value instanceof Long) {
                editor.putLong(key, ((Long) value).longValue());
            } else {
                editor.putString(key, value.toString());
            }

            com.renvivex.easiair.server.util.SharedPrefs.ApplyCompat.apply(editor);
        }
    }

    /**
     * Returns null when the default has an unsupported type such as Double. Reading a key stored
     * with another type, for example an int read through getString, throws ClassCastException.
     */
    private static Object getValue(String key, Object defaultValue) {
        Object result = null;
        SharedPreferences prefs = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (defaultValue == null) {
            result = prefs.getString(key, (String) null);
        } else if (defaultValue instanceof String) {
            result = prefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            result = prefs.getInt(key, ((Integer) defaultValue).intValue());
        } else if (defaultValue instanceof Boolean) {
            result = prefs.getBoolean(key, ((Boolean) defaultValue).booleanValue());
        } else if (defaultValue instanceof Float) {
            result = prefs.getFloat(key, ((Float) defaultValue).floatValue());
        } else if (defaultValue instanceof Long) {
            result = prefs.getLong(key, ((Long) defaultValue).longValue());
        }

        return result;
    }

    public static String getString(String key, String defaultValue) {
        return (String) getValue(key, defaultValue);
    }

    /**
     * The int default is boxed to Integer, so getValue takes the getInt branch and never returns
     * null here.
     */
    public static int getInt(String key, int defaultValue) {
        return ((Integer) getValue(key, defaultValue)).intValue();
    }

    public static float getFloat(String key, float defaultValue) {
        return ((Float) getValue(key, Float.valueOf(defaultValue))).floatValue();
    }

    public static long getLong(String key, long defaultValue) {
        return ((Long) getValue(key, Long.valueOf(defaultValue))).longValue();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return ((Boolean) getValue(key, Boolean.valueOf(defaultValue))).booleanValue();
    }

    public static void remove(String key) {
        synchronized (SharedPrefs.class) {
            Editor editor = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.remove(key);
            com.renvivex.easiair.server.util.SharedPrefs.ApplyCompat.apply(editor);
        }
    }

    /**
     * Removes every key in this file only.
     */
    public static void clear() {
        synchronized (SharedPrefs.class) {
            Editor editor = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.clear();
            com.renvivex.easiair.server.util.SharedPrefs.ApplyCompat.apply(editor);
        }
    }

    public static boolean contains(String key) {
        return AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * By the SharedPreferences contract, the returned map must not be modified.
     */
    public static Map<String, ?> getAll() {
        return AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll();
    }

    // Uses Editor.apply() through reflection when available, otherwise commit().
    private static class ApplyCompat {
        /**
         * Looked up once, when ApplyCompat is first used; it is null if the lookup fails.
         */
        private static final Method APPLY_METHOD = findApplyMethod();

        private ApplyCompat() {
        }

        private static Method findApplyMethod() {
            Method method = null;

            try {
                method = Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
                Logger.error(SharedPrefs.TAG, "findApplyMethod NoSuchMethodException", e);
            }

            return method;
        }

        /**
         * Calls apply(), which updates memory at once and saves to disk in the background. When
         * the method is missing or invoking it throws, commit() writes synchronously instead and
         * its result is ignored.
         */
        public static void apply(Editor editor) {
            try {
                if (APPLY_METHOD != null) {
                    APPLY_METHOD.invoke(editor);
                    return;
                }
            } catch (Exception e) {
                Logger.error(SharedPrefs.TAG, "apply error", e);
            }

            editor.commit();
        }
    }
}
