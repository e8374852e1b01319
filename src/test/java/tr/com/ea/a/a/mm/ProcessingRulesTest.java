/*
 * Checks the processing that every video tool goes through: MediaHelper.convertAll's choice of
 * conversion by input, the failure dialogs, Cancel and Hide on the progress dialog, and the
 * notifications left afterwards. The class config installs TestMedia.ProbingRetriever as a shadow
 * for the whole class. State passes through static fields, FfmpegCommands' source path and
 * EncodeState's flags, which outlive a test, so each test sets them before acting. Real files are
 * made with ffmpeg in the temporary folder and checked by probing them.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.ea.a.a.mm.TestScreens.current;
import static tr.com.ea.a.a.mm.TestScreens.open;
import static tr.com.ea.a.a.mm.TestScreens.pick;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import tr.com.ea.a.mm.R;

import melterix.TestMedia;
import melterix.ffmpeg.EncodeState;
import melterix.ffmpeg.FfmpegRunner;
import melterix.util.DoubleProgressDialog;
import melterix.util.MediaHelper;

/** What every tool rests on: the conversion passes, the progress dialog's Cancel and Hide, failures, the notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestMedia.ProbingRetriever.class)
public class ProcessingRulesTest {
    /**
     * A per-test folder holds the clips ffmpeg writes, and it is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The current video as picking it leaves it; EncodeState's flags as the earlier conversions left them. */
    private String convertAll(String path) {
        // Clears any list of clips so that convertAll works on the single source path set next.
        FfmpegCommands.clearPaths();
        FfmpegCommands.setSourcePath(path);
        // Uses throwaway activities as the dialog's owner and as the context. The conversion must
        // have finished by the time the source path is read below, since the test checks the file
        // it names.
        MediaHelper.convertAll(new DoubleProgressDialog(Robolectric.buildActivity(Activity.class).get()),
                Robolectric.buildActivity(Activity.class).get());
        // After a conversion the source path names its output, so a changed path shows that a pass
        // ran.
        return FfmpegCommands.getSourcePath();
    }

    @Test
    public void convertAllPicksThePassByTheInput() throws Exception {
        File dir = tmp.getRoot();
        // an mp4 without sound, or another container, becomes an mp4 with a silent track
        for (String name : new String[] {"silent.mp4", "other.mov"}) {
            // A 2 s, 160x120 clip with no audio, made under the given name.
            String out = convertAll(TestMedia.clip(dir, name, 2, 160, 120, false));
            // The result is a new mp4 file, not the input file kept.
            assertTrue(out.endsWith(".mp4") && !out.contains(name));
            // The probe lists one stream type per line, and a silent audio track now follows the
            // video.
            assertEquals("video\naudio", TestMedia.probe(out, "stream=codec_type"));
            assertEquals(2.0, TestMedia.duration(out), 0.1);
        }
        // an mp4 with sound is re-encoded by the first conversion only
        EncodeState.completed = EncodeState.ready = false;
        String sound = TestMedia.clip(dir, "sound.mp4", 2, 160, 120, true);
        // The first conversion of an mp4 with sound writes a new file.
        assertNotEquals(sound, convertAll(sound));
        // The flags that the first conversion set make the second call leave the path as given.
        assertEquals(sound, convertAll(sound));
        // one whose streams start late is cut from 0.1 s for its whole seconds less one: 2.5 s gives 1 s
        String late = new File(dir, "late.mp4").getPath();
        // Copies the streams unchanged but shifts their timestamps by 0.5 s.
        TestMedia.run("ffmpeg", "-v", "error", "-i", sound, "-c", "copy", "-output_ts_offset", "0.5", late);
        TestMedia.register(late);
        // The shift moves the end to 2.5 s, and its 2 whole seconds less one give the 1 s checked
        // here, with 0.05 s of slack.
        assertEquals(1.0, TestMedia.duration(convertAll(late)), 0.05);
    }

    @Test
    public void failuresShowWhatFfmpegAnswered() throws Exception {
        // No ffmpeg runs in this test; failures are passed to onFailure directly on an opened
        // screen.
        current(tmp, "fail.mp4");
        VideoMuteActivity screen = open(VideoMuteActivity.class);
        // Each case sets its static EncodeState flag before calling onFailure and clears it
        // afterwards, so the next case starts clean.
        EncodeState.noSpaceError = true;
        screen.onFailure("No space left on device");
        assertTrue(screen.failureDialog.isShowing());
        assertEquals(screen.getString(R.string.noSpaceError), shadowOf(screen.failureDialog).getMessage());
        // Dismissing the dialog makes the next case's isShowing reflect that case alone.
        screen.failureDialog.dismiss();
        EncodeState.noSpaceError = false;
        EncodeState.outOfMemory = true;
        screen.onFailure("Cannot allocate memory");
        assertEquals(screen.getString(R.string.outOfMemory), shadowOf(screen.failureDialog).getMessage());
        screen.failureDialog.dismiss();
        // anything else offers to send a report
        EncodeState.outOfMemory = false;
        screen.onFailure("Invalid data found when processing input");
        // For this text, the failure dialog stays closed and the error dialog shows instead.
        assertFalse(screen.failureDialog.isShowing());
        assertTrue(screen.errorDialog.isShowing());
    }

    @Test
    public void cancelStopsFfmpegAndKeepsTheVideo() throws Exception {
        // a long, large clip in another container: its conversion pass takes seconds
        String path = new File(tmp.getRoot(), "long.mov").getPath();
        // 20 s of 1920x1080 at 25 fps, encoded as mpeg4 in a .mov, so that convertAll has a full
        // conversion pass to run.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:size=1920x1080:rate=25", "-t", "20",
                "-c:v", "mpeg4", path);
        TestMedia.register(path);
        pick(path);
        VideoMuteActivity screen = open(VideoMuteActivity.class);
        // Pressing OK starts the job on a worker thread.
        screen.findViewById(R.id.ok_button).performClick();
        FfmpegRunner runner = FfmpegRunner.getInstance(screen);
        // Polls for up to 1500 × 20 ms, or 30 s, until the worker has started ffmpeg.
        for (int i = 0; i < 1500 && !runner.isRunning(); i++) Thread.sleep(20);
        assertTrue("ffmpeg started", runner.isRunning());
        // Gives ffmpeg time to get into the pass before Cancel is pressed.
        Thread.sleep(300);
        // The negative button of the progress dialog is its Cancel.
        screen.processDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Allows up to 50 × 100 ms, or 5 s, for ffmpeg to stop.
        for (int i = 0; i < 50 && runner.isRunning(); i++) Thread.sleep(100);
        assertFalse("ffmpeg stopped", runner.isRunning());
        // Lets the job's thread finish before the screen's state is read.
        TestMedia.awaitJob();
        // no further pass, no result, no progress notification left, back out of the screen
        assertTrue(screen.isFinishing());
        assertFalse(screen.readyDialog.isShowing());
        // The source path is unchanged, so no converted file became the current video.
        assertEquals(path, FfmpegCommands.getSourcePath());
        // Id 2 is the progress notification, which assertBackWithoutJob also expects to be absent.
        assertNull(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    @Test
    public void hiddenJobEndsWithTheResultNotification() throws Exception {
        current(tmp, "hide.mp4");
        VideoMuteActivity screen = open(VideoMuteActivity.class);
        screen.findViewById(R.id.ok_button).performClick();
        // The neutral button is Hide: the dialog goes away while the job goes on.
        screen.processDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // the worker may pause between its passes (the host's retriever reads the converted file meanwhile)
        for (int i = 0; i < 5 && shadowOf(notifications).getNotification(1) == null; i++) TestMedia.awaitJob();
        // Because the job was hidden, its end shows no ready dialog.
        assertFalse(screen.readyDialog.isShowing());
        // The job still makes its output the current video.
        assertEquals(FfmpegCommands.getOutputPath(), FfmpegCommands.getSourcePath());
        // the result notification opens the editor (over the menu)
        Notification done = shadowOf(notifications).getNotification(1);
        assertEquals(screen.getString(R.string.notification_title), shadowOf(done).getContentTitle());
        // The pending intent holds a stack of intents, and the last one is the screen shown on
        // top.
        Intent[] opens = shadowOf(done.contentIntent).getSavedIntents();
        assertEquals(VideoEditorActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }
}
