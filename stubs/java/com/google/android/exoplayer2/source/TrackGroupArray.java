// Stand-in for ExoPlayer 2 (r2.2, not served): the track groups type the event listener names.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
