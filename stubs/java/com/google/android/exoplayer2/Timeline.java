// Stand-in for ExoPlayer 2 (r2.2, not served): the timeline type the event listener names.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
