// Stand-in for ExoPlayer's DataSource (video renderer, not served), with its Factory.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
