// Stand-in for ExoPlayer's Util under its obfuscated name ac (video renderer, not served).
package com.google.android.exoplayer2.l;

import android.content.Context;
import android.os.Build;

public final class ac {
    private ac() {
    }

    /** getUserAgent */
    public static String a(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
