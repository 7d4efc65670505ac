// Stand-in for ExoPlayer 2 (r2.2, not served): a selection of tracks and its factory.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
