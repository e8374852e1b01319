// Stand-in for ExoPlayer's PlaybackParameters (video renderer, not served): the playback speed.
package com.google.android.exoplayer2;

public class PlaybackParameters {
    final float speed;

    /**
     * ExoPlayer rejects a speed of zero or less, but this accepts it.
     */
    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
