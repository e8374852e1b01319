// Stand-in for ExoPlayer's SimpleExoPlayer (video renderer, not served): renders nothing, keeps the playback state.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Preparing a source reads its length from the media and then, on the main looper as the real
 * player does, tells the listeners the state: 3 (ready), or 1 (idle) when the media cannot be
 * read. The position runs on the clock while playing at the set speed, and wraps when repeating.
 */
public class SimpleExoPlayer implements Player {
    /** getDuration before the length is known (C.TIME_UNSET). */
    static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private int state = STATE_IDLE;
    private long durationMs = TIME_UNSET;
    private float speed = 1f;
    /** Position in ms at clockMs. */
    private long positionMs;
    private long clockMs;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    /** Plays the source from its start. */
    public void prepare(final MediaSource source) {
        handler.removeCallbacksAndMessages(null);
        durationMs = TIME_UNSET;
        seek(0);
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                long length = source.durationMs(context);
                if (length > 0) {
                    durationMs = length;
                    seek(0);
                    setState(STATE_READY);
                } else {
                    // An unreadable source only returns the player to idle here, whereas ExoPlayer
                    // also reports the failure through onPlayerError.
                    setState(STATE_IDLE);
                }
            }
        });
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean play) {
        if (play != playWhenReady) {
            seek(getCurrentPosition());
            playWhenReady = play;
            notifyListeners();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** 0 off, 1 one, 2 all. */
    public void setRepeatMode(int mode) {
        seek(getCurrentPosition());
        repeatMode = mode;
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        seek(getCurrentPosition());
        speed = parameters.speed;
    }

    public void seekTo(long positionMs) {
        seek(durationMs > 0 ? Math.max(0, Math.min(positionMs, durationMs)) : Math.max(0, positionMs));
    }

    /** In ms from the start of the source. */
    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + (long) ((SystemClock.elapsedRealtime() - clockMs) * speed);
        if (repeatMode != REPEAT_MODE_OFF) {
            return position % durationMs;
        }
        // Without repeat the position stops at the end while the state stays ready, whereas
        // ExoPlayer moves to its ended state (4), which this player never reports.
        return Math.min(position, durationMs);
    }

    /** In ms. */
    public long getDuration() {
        return durationMs;
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        seek(getCurrentPosition());
        setState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        seek(getCurrentPosition());
        state = STATE_IDLE;
    }

    private void seek(long position) {
        positionMs = position;
        clockMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (newState != state) {
            state = newState;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
