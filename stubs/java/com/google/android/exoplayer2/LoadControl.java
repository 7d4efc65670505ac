// Stand-in for ExoPlayer 2 (r2.2, not served): the buffering policy type.
package com.google.android.exoplayer2;

public interface LoadControl {
}
