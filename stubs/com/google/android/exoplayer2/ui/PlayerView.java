// Stand-in for ExoPlayer's PlayerView (video renderer, not served): a view in layouts that holds its player and draws no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Attaches no video surface or controls, unlike ExoPlayer's PlayerView.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }
}
