/*
 * Receives photos as JPEG buffers, plus a teardown call.
 */
package com.evrebex.tv.airplay.services;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public interface IAirPlayPhotoService {
    void openPhoto(ByteBuffer jpeg);

    void teardownPhotoService();
}
