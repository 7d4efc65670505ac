/*
 * Carries one int orientation code that callers read through its getter.
 */
package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * Orientation of the shared screen, 1..4.
 */
public class ScreenShareWindowDirection extends Message {

    private int orientation;

    public int getOrientation() {
        return orientation;
    }
}
