package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * Volume step asked by the sender.
 */
public class MediaVolumn extends Message {

    private int increment;

    public int getIncrement() {
        return increment;
    }
}
