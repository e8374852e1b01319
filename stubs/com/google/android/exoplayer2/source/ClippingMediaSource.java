// Stand-in for ExoPlayer's ClippingMediaSource (video renderer, not served): plays [start, end) of a source.
package com.google.android.exoplayer2.source;

import android.content.Context;

public class ClippingMediaSource implements MediaSource {
    private final MediaSource source;
    private final long startUs;
    private final long endUs;

    /** An end of Long.MIN_VALUE means the end of the source. */
    public ClippingMediaSource(MediaSource source, long startUs, long endUs) {
        if (startUs < 0) {
            throw new IllegalArgumentException("start " + startUs);
        }
        this.source = source;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    @Override
    public long durationMs(Context context) {
        long full = source.durationMs(context);
        long end = endUs == Long.MIN_VALUE ? full : Math.min(full, endUs / 1000);
        // A start past the end leaves the player idle here, whereas ExoPlayer raises
        // IllegalClippingException.
        return end - startUs / 1000;
    }
}
