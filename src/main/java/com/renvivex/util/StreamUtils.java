/*
 * Closes any Closeable without throwing an IOException, skipping null and logging the failure, so
 * it can be called from finally blocks.
 */
package com.renvivex.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    private StreamUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Closes quietly; a null stream is skipped.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtils.logError("close stream error", e);
        }
    }
}
