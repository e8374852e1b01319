// Stand-in for ExoPlayer's SimpleExoPlayer under its obfuscated name ag (video renderer, not served): renders nothing, keeps the playback state.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.h.j;

import java.util.ArrayList;
import java.util.List;

/**
 * Preparing a source reads its length from the media and then, on the main looper as the real
 * player does, tells the listeners the state: 3 (ready), or 1 (idle) when the media cannot be
 * read. The position runs on the clock while playing at the set speed, and wraps when repeating.
 */
public class ag implements z {
    static final int STATE_IDLE = 1;
    static final int STATE_BUFFERING = 2;
    static final int STATE_READY = 3;
    static final int REPEAT_MODE_OFF = 0;
    /** getDuration before the length is known (C.TIME_UNSET). */
    static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<z.a_2> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private int state = STATE_IDLE;
    private long durationMs = TIME_UNSET;
    private float speed = 1f;
    /** Position in ms at clockMs. */
    private long positionMs;
    private long clockMs;

    ag(Context context) {
        this.context = context;
    }

    /** prepare: plays the source from its start. */
    public void a(final j source) {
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
                    setState(STATE_IDLE);
                }
            }
        });
    }

    /** addListener */
    public void a(z.a_2 listener) {
        listeners.add(listener);
    }

    /** setPlayWhenReady */
    public void a(boolean play) {
        if (play != playWhenReady) {
            seek(t());
            playWhenReady = play;
            notifyListeners();
        }
    }

    /** getPlayWhenReady */
    public boolean l() {
        return playWhenReady;
    }

    /** setRepeatMode: 0 off, 1 one, 2 all. */
    public void a(int mode) {
        seek(t());
        repeatMode = mode;
    }

    /** setPlaybackParameters */
    public void a(PlaybackParameters parameters) {
        seek(t());
        speed = parameters.speed;
    }

    /** seekTo */
    public void a(long positionMs) {
        seek(durationMs > 0 ? Math.max(0, Math.min(positionMs, durationMs)) : Math.max(0, positionMs));
    }

    /** getCurrentPosition in ms from the start of the source. */
    public long t() {
        if (state != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + (long) ((SystemClock.elapsedRealtime() - clockMs) * speed);
        if (repeatMode != REPEAT_MODE_OFF) {
            return position % durationMs;
        }
        return Math.min(position, durationMs);
    }

    /** getDuration in ms */
    public long s() {
        return durationMs;
    }

    /** stop */
    public void c() {
        handler.removeCallbacksAndMessages(null);
        seek(t());
        setState(STATE_IDLE);
    }

    /** release */
    public void p() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        seek(t());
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
        for (z.a_2 listener : new ArrayList<>(listeners)) {
            listener.a(playWhenReady, state);
        }
    }
}
