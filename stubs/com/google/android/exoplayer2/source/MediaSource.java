// Stand-in for ExoPlayer's MediaSource (video renderer, not served).
package com.google.android.exoplayer2.source;

import android.content.Context;

public interface MediaSource {
    /** Length in ms that the source plays, read from the media; 0 or less when it cannot be read. */
    long durationMs(Context context);
}
