// Stand-in for ExoPlayer 2 (r2.2, not served): the default extractors (the platform player picks the container itself).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
