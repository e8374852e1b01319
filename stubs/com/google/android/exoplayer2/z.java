// Stand-in for ExoPlayer's Player interface under its obfuscated name z (video renderer, not served), with its event listener a_2.
package com.google.android.exoplayer2;

public interface z {

    /** Player.EventListener: a(playWhenReady, state) = onPlayerStateChanged; states 1 idle, 2 buffering, 3 ready. */
    interface a_2 {
        void a(boolean playWhenReady, int playbackState);
    }
}
