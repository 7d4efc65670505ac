/*
 * Wraps one private SharedPreferences file, reached through AppContext, behind static typed put
 * and get methods. Writes pick the editor method from the runtime type of the value and are saved
 * through EditorCommitter; reads pick the getter from the type of the default, and the typed
 * getters cast the result back. Writes, including remove and clear, lock on the class so they
 * don't interleave, while reads take no lock. AppContext must hold a context before any call.
 */
package com.renvivex.activatelib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class PreferenceUtil {

    /**
     * Every method opens this same file, so all keys share one namespace and clear wipes all of
     * them.
     */
    private static final String PREFS_NAME = "activate";

    private PreferenceUtil() {
    }

    // Saves through apply() when the editor has it, else through commit()
    private static class EditorCommitter {
        /**
         * Looked up once when EditorCommitter is first used; null when the editor type has no
         * apply method.
         */
        private static final Method APPLY_METHOD = findApplyMethod();

        private static Method findApplyMethod() {
            Method method = null;
            try {
                method = SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
            }
            return method;
        }

        public static void commitEditor(SharedPreferences.Editor editor) {
            try {
                if (APPLY_METHOD != null) {
                    // If invoking apply throws one of the caught exceptions, control falls through
                    // to commit, so the edit is still saved.
                    APPLY_METHOD.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
            }
            editor.commit();
        }
    }

    public static void putValue(String key, Object value) {
        synchronized (PreferenceUtil.class) {
            SharedPreferences prefs = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Putting a null string removes the key, the same as remove.
            if (value == null) {
                editor.putString(key, null);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                // Types not listed above are stored as their toString text; a Double 1.5 becomes
                // the string "1.5" and must be read back with getString.
                editor.putString(key, value.toString());
            }
            EditorCommitter.commitEditor(editor);
        }
    }

    public static void put(String key, Object value) {
        putValue(key, value);
    }

    /**
     * A null default reads the key as a String; a default of any type not matched below, such as a
     * Double, returns null without reading.
     */
    private static Object getValue(String key, final Object defaultValue) {
        Object ret = null;
        SharedPreferences prefs = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (defaultValue == null) {
            ret = prefs.getString(key, null);
        } else if (defaultValue instanceof String) {
            ret = prefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            ret = prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            ret = prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            ret = prefs.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            ret = prefs.getLong(key, (Long) defaultValue);
        }
        return ret;
    }

    public static String getString(String key, final String defaultValue) {
        // Returns null only when the key is missing and defaultValue is null.
        return (String) getValue(key, defaultValue);
    }

    public static int getInt(String key, final int defaultValue) {
        // A key saved under another type makes SharedPreferences throw ClassCastException, for
        // example getInt on a key that putValue stored from a String.
        return (Integer) getValue(key, defaultValue);
    }

    public static float getFloat(String key, final float defaultValue) {
        return (Float) getValue(key, defaultValue);
    }

    public static long getLong(String key, final long defaultValue) {
        return (Long) getValue(key, defaultValue);
    }

    public static boolean getBoolean(String key, final boolean defaultValue) {
        return (Boolean) getValue(key, defaultValue);
    }

    public static void remove(String key) {
        synchronized (PreferenceUtil.class) {
            SharedPreferences prefs = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            EditorCommitter.commitEditor(editor);
        }
    }

    public static void clear() {
        synchronized (PreferenceUtil.class) {
            SharedPreferences prefs = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            EditorCommitter.commitEditor(editor);
        }
    }

    public static boolean contains(String key) {
        SharedPreferences prefs = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    public static Map<String, ?> getAll() {
        SharedPreferences prefs = AppContext.getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getAll();
    }
}
