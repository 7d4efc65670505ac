/*
 * Callbacks for screen mirroring: setup, teardown, codec SPS and PPS buffers, packets with
 * presentation timestamps, aspect updates and a MirrorConfig lookup for each session.
 */
package com.evrebex.tv.airplay.services;

import com.evrebex.tv.airplay.beans.MirrorConfig;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public interface IAirPlayMirrorService {
    void setupMirrorService();

    void handleCodec(ByteBuffer codecSps, ByteBuffer codecPps);

    void handleMirrorPacket(ByteBuffer data, long pts);

    MirrorConfig getMirrorConfig(String sessionId);

    void updateAspectRatio(int width, int height);

    void teardownMirrorService();
}
