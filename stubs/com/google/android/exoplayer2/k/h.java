// Stand-in for ExoPlayer's DataSource under its obfuscated name h (video renderer, not served), with its Factory a_2.
package com.google.android.exoplayer2.k;

public interface h {

    interface a_2 {
    }
}
