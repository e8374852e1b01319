/*
 * Editor screen for one audio file, which is held in static fields that the pickers fill through
 * setAudio. onCreate shows the file's name and length, or returns to the menu when there is no
 * audio. The trim button opens the trim screen, which reads the same statics.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import tr.com.ea.a.mm.R;

import melterix.util.TimeUtils;

/**
 * Shows the current audio file and routes the tool buttons to their screens. The audio is static,
 * so the tool screens read it from here.
 */
public class AudioEditorActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Static, so the path outlives this screen and is shared with the tool screens.
     */
    private static String audioPath;
    /** Milliseconds; the pickers pass at least 1, as it is used as a divisor. */
    private static long audioDuration = 1;

    public static void setAudio(String path, long durationMs) {
        audioPath = path;
        audioDuration = durationMs;
    }

    public static String getAudioPath() {
        return audioPath;
    }

    /**
     * Milliseconds. The screen shows whole seconds, so 61500 is shown as 61 seconds.
     */
    public static long getAudioDuration() {
        return audioDuration;
    }

    /** The file name, or null without audio. */
    public static String getAudioName() {
        return audioPath == null ? null : new File(audioPath).getName();
    }

    public void onClick(View v) {
        // Only the trim button does anything here; other ids fall through.
        switch (v.getId()) {
            case R.id.trim_button:
                startActivity(new Intent(this, AudioTrimActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes up to the parent screen rather than to whatever screen came before.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_editor_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A blank path counts as no audio. With nothing to edit, the screen hands over to the menu
        // and closes.
        if (getAudioPath() == null || getAudioPath().trim().length() == 0) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        ((TextView) findViewById(R.id.audio_name)).setText(getAudioName());
        ((TextView) findViewById(R.id.duration)).setText(TimeUtils.formatHms((int) (getAudioDuration() / 1000L)));
    }
}
