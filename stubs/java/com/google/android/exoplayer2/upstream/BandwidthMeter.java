// Stand-in for ExoPlayer 2 (r2.2, not served): the bandwidth estimate type.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
