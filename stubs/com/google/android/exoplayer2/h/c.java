// Stand-in for ExoPlayer's ClippingMediaSource under its obfuscated name c (video renderer, not served): plays [start, end) of a source.
package com.google.android.exoplayer2.h;

import android.content.Context;

public class c implements j {
    private final j source;
    private final long startUs;
    private final long endUs;

    /** An end of Long.MIN_VALUE means the end of the source. */
    public c(j source, long startUs, long endUs) {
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
        return end - startUs / 1000;
    }
}
