// Stand-in for ExoPlayer 2 (r2.2, not served): the default buffering policy (the platform player buffers by itself).
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
