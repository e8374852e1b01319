/*
 * Runs the audio editor's trim on real tone files made with ffmpeg, once through the range bar and
 * once through the time pickers. Control passes from static editor state set by setAudio, to the
 * editor screen, its trim button, and the trim screen built from the editor's next started intent.
 * The trim job's output is then checked. Pressing ready returns an intent that rebuilds the
 * editor, which must show the trimmed audio. Both paths pick 0.5 .. 2.0 s, so one set of
 * assertions serves both.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import melterix.TestMedia;
import melterix.util.TimePicker;
import melterix.util.TimeUtils;
import tr.com.ea.a.mm.R;

/** The audio editor's trim on sine tones made with ffmpeg (the pick is in SelectionScreensTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestMedia.ProbingRetriever.class)
public class AudioTest {

    /**
     * A fresh folder per test holds the tone files and is deleted afterwards.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /** A tone of the given length (the host's retriever learns its duration when the app opens it). */
    private String tone(String name, double seconds) throws Exception {
        String path = new File(folder.getRoot(), name).getPath();
        // The lavfi sine source makes a 440 Hz tone lasting the given seconds; ffmpeg chooses
        // container and codec from the file's extension, and -y overwrites any earlier file.
        TestMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, path);
        return path;
    }

    @Test
    public void trimOfAnMp3SpanByTheRangeBarBecomesTheEditorsAudio() throws Exception {
        trim("a.mp3", false);
    }

    @Test
    public void trimOfAnM4aSpanByTheTimePickersBecomesTheEditorsAudio() throws Exception {
        trim("a.m4a", true);
    }

    /** Trims 0.5 s .. 2.0 s of a 3 s tone from the editor's trim screen, then takes the result to the editor. */
    private void trim(String name, boolean pickers) throws Exception {
        // The editor's audio is static state, so the path and its 3000 ms duration are set before
        // the editor is built.
        AudioEditorActivity.setAudio(tone(name, 3), 3000);
        AudioEditorActivity editor = Robolectric.buildActivity(AudioEditorActivity.class).setup().get();
        editor.findViewById(R.id.trim_button).performClick();
        AudioTrimActivity trim = Robolectric.buildActivity(AudioTrimActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        // Idling runs the trim screen's posted work, such as showing the file name, before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, ((TextView) trim.findViewById(R.id.audio_name)).getText().toString());
        if (pickers) {
            setPicker(trim, true, 0, 5);
            setPicker(trim, false, 2, 0);
        } else {
            RangeSeekBar<Integer> bar = trim.findViewById(R.id.audio_seek_bar);
            // The bar counts tenths of a second, so 5 and 20 mean 0.5 s and 2.0 s, the same span
            // the pickers set as 0 s 5 tenths and 2 s 0 tenths; notifyValuesChanged makes the trim
            // screen hear the new values.
            bar.setSelectedMinValue(5);
            bar.setSelectedMaxValue(20);
            bar.notifyValuesChanged();
        }
        TestScreens.awaitReady(trim);

        String out = FfmpegCommands.getOutputPath();
        // name.substring(1) is ".mp3" or ".m4a": the output keeps the input's extension but must
        // be a new file, not the editor's current audio.
        assertTrue(out, out.endsWith(name.substring(1)) && !out.equals(AudioEditorActivity.getAudioPath()));
        // 2.0 s minus 0.5 s gives 1.5 s, allowed 0.1 s either way.
        assertEquals(1.5, TestMedia.duration(out), 0.1);
        Intent next = TestScreens.pressReady(trim);
        assertEquals(AudioEditorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(out, AudioEditorActivity.getAudioPath());
        // After ready, the editor's static path and duration are the trimmed file's, 1500 ms
        // within 100.
        assertEquals(1500, AudioEditorActivity.getAudioDuration(), 100);
        editor = Robolectric.buildActivity(AudioEditorActivity.class, next).setup().get();
        // The rebuilt editor's duration label must read formatHms of 1, the trimmed 1.5 s in whole
        // seconds.
        assertEquals(TimeUtils.formatHms(1), ((TextView) editor.findViewById(R.id.duration)).getText().toString());
    }

    /** Opens the start or end picker, turns its wheels to the time and presses its OK. */
    private static void setPicker(AudioTrimActivity trim, boolean start, int seconds, int tenths) {
        View button = new View(trim);
        if (start) {
            trim.onMinClick(button);
        } else {
            trim.onMaxClick(button);
        }
        // The click opens the picker as the latest dialog; its wheels are set, OK is pressed, and
        // idling delivers the picked time to the trim screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setCurrentSecond(seconds);
        picker.setCurrentOneTenth(tenths);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
