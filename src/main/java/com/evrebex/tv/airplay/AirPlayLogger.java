package com.evrebex.tv.airplay;

import java.nio.charset.StandardCharsets;

/**
 * Subclasses supply print(String); the byte[] overload only decodes and forwards to it.
 */
public abstract class AirPlayLogger {
    public abstract void print(String msg);

    // Keep for jni to call and format UTF-8 string
    @SuppressWarnings("unused")
    void print(byte[] msg) {
        // Decodes the raw bytes as UTF-8 before handing them to the abstract print.
        print(new String(msg, StandardCharsets.UTF_8));
    }
}
