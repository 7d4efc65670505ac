// Stand-in for ExoPlayer 2 (r2.2, not served): the track selections type the event listener names.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
