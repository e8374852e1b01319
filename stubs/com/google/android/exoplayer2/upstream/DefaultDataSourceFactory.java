// Stand-in for ExoPlayer's DefaultDataSourceFactory (video renderer, not served): the local media is read by the player itself.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
