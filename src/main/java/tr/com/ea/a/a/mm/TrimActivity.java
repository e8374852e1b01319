package tr.com.ea.a.a.mm;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import tr.com.ea.a.mm.R;
import melterix.util.TimePicker;
import melterix.util.TimePickerDialog;
import melterix.util.TimeUtils;

/**
 * Lets the user choose the start and end of a video clip while it loops, wiring an ExoPlayer, a
 * range bar, a progress bar, a time label and two time pickers together in setUp, which has to run
 * before the click handlers or pickers are used. startTime and endTime hold the chosen bounds in
 * range units, which are player milliseconds divided by TimeUtils.millisPerTenth. Moving the range
 * bar rebuilds the clipping source from these bounds. A daemon timer posts to progressHandler
 * every 100 ms to move the progress bar within the clip, and releaseStickers frees the player and
 * timer on back or destroy.
 */
public abstract class TrimActivity extends BaseVideoActivity {

    Uri videoUri;
    SimpleExoPlayer player;
    /**
     * Last bar position the user dragged to, in bar units; it is read when the touch ends in order
     * to seek.
     */
    int seekPosition = 0;
    /**
     * Stays 0 until the first ready callback sets it to the video length in range units; it then
     * caps the end picker.
     */
    int duration = 0;
    RangeSeekBar<Integer> rangeBar;
    TextView timeText;
    MediaSource mediaSource;
    ClippingMediaSource clippingSource;
    PlayerView playerView;

    SeekBar progressBar;
    Timer timer;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so timer
     * messages are handled there and may touch the views; the message code is ignored.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The bar updates only while playing, so a position the user is dragging (playback
                // is paused then) is not overwritten.
                if (player.getPlayWhenReady()) {
                    // Example: with start 200 and end 500 the bar spans 0..300, because the
                    // player's position counts from the clip start.
                    progressBar.setMax((getEndTime() - getStartTime()));
                    // Dividing by millisPerTenth converts player units into the bar's units. The
                    // label adds startTime so it reads on the whole video's timeline rather than
                    // from the clip start.
                    int progress = Long.valueOf(player.getCurrentPosition()).intValue() / TimeUtils.millisPerTenth;
                    progressBar.setProgress(progress);
                    timeText.setText(TimeUtils.formatTenths(progress+getStartTime()));
                }
            } catch (Exception e) {

            }
        }
    };

    TimePickerDialog minPicker;
    int startTime;

    void setStartTime(int time) {
        this.startTime = time;
    }
    int getStartTime() {
        return this.startTime;
    }

    TimePickerDialog maxPicker;
    int endTime;

    void setEndTime(int time) {
        this.endTime = time;
    }
    int getEndTime() {
        return this.endTime;
    }

    /**
     * Builds the player and every listener from the given view ids; a videoViewId of 0 plays
     * without a view, and playback starts at once only when autoPlay is true.
     */
    public void setUp(String videoPath, int rangeSeekBarId, int videoViewId, int timeTextId, int progressBarId, boolean autoPlay) {
        // setup video source
        videoUri = Uri.fromFile(new File(videoPath));
        player = ExoPlayerFactory.newSimpleInstance(this);
        if (videoViewId != 0) {
            playerView = (PlayerView) findViewById(videoViewId);
            playerView.setPlayer(player);
        }
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Melterix"));
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(videoUri);
        // Long.MIN_VALUE is ExoPlayer's end-of-source marker, so the first clip covers the whole
        // video.
        clippingSource = new ClippingMediaSource(mediaSource, 0, Long.MIN_VALUE);
        // set autoplay
        player.setPlayWhenReady(autoPlay);
        // Repeat-all loops whatever clip is prepared, so the chosen range replays continuously.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.prepare(clippingSource);

        rangeBar  = (RangeSeekBar<Integer>) findViewById(rangeSeekBarId);

        timeText = (TextView) findViewById(timeTextId);

        progressBar = (SeekBar) findViewById(progressBarId);
        // Dragging pauses playback and shows the time under the thumb; releasing seeks and
        // resumes.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekPosition = progress;
                    timeText.setText(TimeUtils.formatTenths(progress+getStartTime()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                player.setPlayWhenReady(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This multiplies by millisPerTenth, the inverse of the division in the progress
                // handler, to turn bar units back into player units.
                player.seekTo((long)(seekPosition*TimeUtils.millisPerTenth));
                player.setPlayWhenReady(true);
            }
        });

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if(playbackState == Player.STATE_READY){
                    // If the computed duration is 0, this block runs again on the next ready
                    // callback.
                    if (duration == 0) {
                        // set initial duration, min and max values
                        setStartTime(0);
                        // A duration of d ms becomes d / millisPerTenth range units, and both the
                        // range bar and the progress bar are set to span 0 to that value.
                        duration = Long.valueOf(player.getDuration() / TimeUtils.millisPerTenth).intValue();
                        setEndTime(duration);
                        rangeBar.setRangeValues(getStartTime(), getEndTime(),
                                TimeUtils.formatTenths(0), TimeUtils.formatTenths(getEndTime()));
                        rangeBar.invalidate();
                        progressBar.setMax(getEndTime());
                    }
                }
            }

        });

        rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Integer minValue, Integer maxValue) {
                // A negative minimum is raised to 0 before the comparison, so a bar reporting -1
                // while start is already 0 counts as unchanged.
                int min = minValue;
                if(min < 0) min = 0;
                boolean minChanged =
                        getStartTime() != min;
                boolean maxChanged =
                        getEndTime() != maxValue;
                // The player is restarted only on a real change, not on every listener call.
                if (minChanged || maxChanged) {
                    try {
                        //re-create the clipping source
                        setStartTime(min);
                        setEndTime(maxValue);
                        player.setPlayWhenReady(false);
                        player.stop();

                        ExtractorMediaSource newSource =
                                new ExtractorMediaSource.Factory(dataSourceFactory)
                                        .createMediaSource(videoUri);
                        // The bounds are range units times millisPerTenth times 1000, computed in
                        // long.
                        clippingSource = new ClippingMediaSource(newSource,
                                (long) min * TimeUtils.millisPerTenth * 1000,
                                (long) maxValue * TimeUtils.millisPerTenth * 1000);
                        // ClippingMediaSource bounds are in microseconds, hence the factor of 1000
                        // on milliseconds; prepare then plays the new clip from its own start.
                        player.prepare(clippingSource);
                        player.setPlayWhenReady(true);
                    }catch(IllegalArgumentException e) {
                        // When the bounds are rejected, the new start and end stay stored and only
                        // playWhenReady is restored.
                        player.setPlayWhenReady(true);
                    }
                }
            }
        });

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    progressHandler.obtainMessage(1).sendToTarget();
                }catch(Exception e) {

                }
            }
        };
        // The true argument makes the timer thread a daemon; ticks start after 100 ms, repeat
        // every 100 ms, and each posts one message to progressHandler.
        timer = new Timer(true);
        timer.schedule(task, 100, 100);

        minPicker = new TimePickerDialog(this, new TimePickerDialog.TimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes, int seconds, int tenths) {
                int time = TimeUtils.toTenths(hours, minutes, seconds, tenths);
                // A new start has to be non-negative and below the current end; with end 500, a
                // time of 500 is ignored. The dialog closes either way.
                if(time >= 0 && time < TrimActivity.this.endTime) {
                    rangeBar.setSelectedMinValue(time);
                    rangeBar.notifyValuesChanged();
                }
                minPicker.dismiss();
            }
        }, 0, 0, 0, 0);

        maxPicker = new TimePickerDialog(this, new TimePickerDialog.TimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes, int seconds, int tenths) {
                int time = TimeUtils.toTenths(hours, minutes, seconds, tenths);
                // A new end has to lie above the current start and no later than the video length
                // held in duration.
                if(time > TrimActivity.this.startTime && time <= TrimActivity.this.duration) {
                    rangeBar.setSelectedMaxValue(time);
                    rangeBar.notifyValuesChanged();
                }
                maxPicker.dismiss();
            }
        }, 0, 0, 0, 0);
    }

    @Override
    void releaseStickers() {
        // onBackPressed and onDestroy both call this, so it can run twice; the null checks cover a
        // setUp that never ran.
        if(player != null){
            player.release();
        }
        if(timer != null){
            timer.cancel();
        }
        super.releaseStickers();
    }

    @Override
    public void onBackPressed() {
        releaseStickers();
        // After freeing the player and timer, this goes to the parent activity instead of the
        // default back behaviour.
        android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onDestroy() {
        releaseStickers();
        super.onDestroy();
    }

    public void onMaxClick(View view) {
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        view.startAnimation(animFadein);
        // Prefills the dialog with the current end split into hours, minutes, seconds and tenths.
        maxPicker.setTime(TimeUtils.getHoursFromTenths(endTime),
                TimeUtils.getMinutesFromTenths(endTime), TimeUtils.getSecondsFromTenths(endTime),
                TimeUtils.getTenths(endTime));
        maxPicker.show();
    }
    public void onMinClick(View view) {
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        view.startAnimation(animFadein);
        // Prefills the dialog the same way from the current start.
        minPicker.setTime(TimeUtils.getHoursFromTenths(startTime),
                TimeUtils.getMinutesFromTenths(startTime), TimeUtils.getSecondsFromTenths(startTime),
                TimeUtils.getTenths(startTime));
        minPicker.show();
    }
}
