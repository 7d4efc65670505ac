// Stand-in for ExoPlayer 2 (r2.2, not served): a source of media for the player.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
