// Stand-in for ExoPlayer's DefaultDataSourceFactory under its obfuscated name n (video renderer, not served): the local media is read by the player itself.
package com.google.android.exoplayer2.k;

import android.content.Context;

public class n implements h.a_2 {

    public n(Context context, String userAgent) {
    }
}
