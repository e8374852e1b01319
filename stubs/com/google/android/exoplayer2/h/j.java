// Stand-in for ExoPlayer's MediaSource under its obfuscated name j (video renderer, not served).
package com.google.android.exoplayer2.h;

import android.content.Context;

public interface j {
    /** Length in ms that the source plays, read from the media; 0 or less when it cannot be read. */
    long durationMs(Context context);
}
