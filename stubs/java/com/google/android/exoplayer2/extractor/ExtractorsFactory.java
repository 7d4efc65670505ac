// Stand-in for ExoPlayer 2 (r2.2, not served): makes the container extractors.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
