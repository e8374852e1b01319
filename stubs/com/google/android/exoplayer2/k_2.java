// Stand-in for ExoPlayer's ExoPlayerFactory under its obfuscated name k_2 (video renderer, not served).
package com.google.android.exoplayer2;

import android.content.Context;

public final class k_2 {
    private k_2() {
    }

    /** newSimpleInstance */
    public static ag a(Context context) {
        return new ag(context);
    }
}
