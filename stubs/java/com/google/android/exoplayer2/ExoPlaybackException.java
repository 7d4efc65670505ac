// Stand-in for ExoPlayer 2 (r2.2, not served): an error of playback, carrying the platform player's what/extra codes.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message) {
        super(message);
    }
}
