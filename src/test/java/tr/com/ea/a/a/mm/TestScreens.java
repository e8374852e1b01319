/*
 * Static helpers that the screen tests call in order. pick or current make a clip the current
 * video and reset EncodeState, and open builds a screen. slide, range and drag move its controls,
 * and ok, runJob or awaitReady press OK and wait for the job. The job runs on worker threads, so
 * the waits call TestMedia.awaitJob up to five times and idle the main looper so that results
 * reach the dialogs. assertOpens and assertOutput check the next screen and the written file.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.function.BooleanSupplier;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import melterix.TestMedia;
import melterix.ffmpeg.EncodeState;
import melterix.util.ExecutionSettingsDialog;
import tr.com.ea.a.mm.R;

/** What the screen tests do as a user does: open a screen, touch its controls, run its job to the next screen. */
public final class TestScreens {

    /**
     * The class holds only static members and cannot be instantiated.
     */
    private TestScreens() {
    }

    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // A full gesture through the view's own dispatch: down at (x0, y0), one move to (x1, y1),
        // then up there, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A user's move of a slider. */
    static void slide(Activity screen, int id, int progress) {
        SeekBar bar = screen.findViewById(id);
        bar.setProgress(progress);
        // Calling the listener with fromUser true runs the code paths that react only to a user's
        // move, which setProgress alone would not trigger.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** Sets the range bar as the time pickers do (selected values, then the bar tells its listener). */
    static void range(RangeSeekBar<Integer> bar, int start, int end) {
        // Runs any pending main-looper work before the values are set.
        shadowOf(Looper.getMainLooper()).idle();
        bar.setSelectedMinValue(start);
        bar.setSelectedMaxValue(end);
        // Setting values alone does not call the listener, so the bar is told to notify it
        // explicitly.
        bar.notifyValuesChanged();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * The video made the current one as picking it leaves it in a newly started app: no list of clips,
     * no earlier conversion (EncodeState's flags outlive a test).
     */
    static String pick(String path) {
        FfmpegCommands.clearPaths();
        FfmpegCommands.setSourcePath(path);
        // Both flags are static and would otherwise carry over from an earlier test's conversion.
        EncodeState.completed = EncodeState.ready = false;
        return path;
    }

    /** A 2 s 160x120 clip with a tone, picked. */
    static String current(TemporaryFolder tmp, String name) throws Exception {
        // A 2 s, 160x120 clip with a tone, written into the test's folder.
        return pick(TestMedia.clip(tmp.getRoot(), name, 2, 160, 120, true));
    }

    /** OK, then the settings dialog's OK where one shows; waits until the ready dialog shows. */
    static void awaitReady(BaseVideoActivity screen) throws Exception {
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        screen.findViewById(R.id.ok_button).performClick();
        // When the screen's listener is set, a dialog follows OK, and pressing its positive button
        // starts the job.
        if (screen.listener != null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Delivers the work that the click posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A job's worker may pause between its ffmpeg passes (the host's retriever reads a file meanwhile).
        for (int i = 0; i < 5 && !screen.readyDialog.isShowing(); i++) TestMedia.awaitJob();
        // Five waits without the ready dialog fail the test here, rather than a later step failing
        // with a less clear error.
        assertTrue("ready dialog", screen.readyDialog.isShowing());
    }

    /** Runs the job as awaitReady does, presses the ready dialog's OK and returns the screen that opens next. */
    static Intent runJob(BaseVideoActivity screen) throws Exception {
        awaitReady(screen);
        return pressReady(screen);
    }

    /** The ready dialog's OK: returns the screen that opens next. */
    static Intent pressReady(BaseVideoActivity screen) {
        screen.readyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the screen that the ready dialog's OK started, or null.
        return shadowOf(screen).getNextStartedActivity();
    }

    static void assertOpens(Class<?> expected, Intent intent) {
        // The message names the expected class when nothing was started.
        assertNotNull(expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** OK with nothing to change: the editor opens at once, leaving no progress dialog or notification. */
    static void assertBackWithoutJob(BaseVideoActivity screen, Class<?> editor) throws Exception {
        screen.findViewById(R.id.ok_button).performClick();
        // Waits for any work before reading which screen started.
        TestMedia.awaitJob();
        assertOpens(editor, shadowOf(screen).getNextStartedActivity());
        // No job means that the progress dialog never showed and no progress notification, id 2,
        // was left.
        assertFalse(screen.processDialog.isShowing());
        assertNull(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    /** The output: duration in seconds, "WxH" and its stream types. */
    static void assertOutput(String path, double seconds, String size, String streams) throws Exception {
        // A 0.35 s tolerance allows for encoders rounding the duration.
        assertEquals(seconds, TestMedia.duration(path), 0.35);
        assertEquals(size, TestMedia.size(path));
        // The probe prints one stream type per line; joined with commas, this gives, for example,
        // "video,audio".
        assertEquals(streams, TestMedia.probe(path, "stream=codec_type").replace("\n", ","));
    }

    /** Presses OK (and the settings dialog's OK if it shows), waits for ffmpeg, presses the ready dialog's OK. */
    static String ok(BaseVideoActivity screen, Class<?> next) throws Exception {
        screen.findViewById(R.id.ok_button).performClick();
        // The settings dialog is pressed only when it is an ExecutionSettingsDialog, so any other
        // dialog is left alone.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        if (settings instanceof ExecutionSettingsDialog) {
            settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done(screen, next);
    }

    /** Waits for the job that shows the progress dialog, then presses the ready dialog's OK; returns the result. */
    static String done(BaseVideoActivity screen, Class<?> next) throws Exception {
        assertTrue("progress dialog", screen.processDialog.isShowing());
        // A job's worker may pause between its ffmpeg passes (the host's retriever reads a file meanwhile).
        for (int i = 0; i < 5 && screen.processDialog.isShowing(); i++) {
            // Each wait covers one pass, allowing for up to five passes with pauses between them.
            TestMedia.awaitJob();
        }
        // A non-null errorMessage means ffmpeg failed, and its text shows in the assertion.
        assertEquals("ffmpeg's failure", null, screen.errorMessage);
        // The bar's max lies past the offset where ffmpeg's own progress starts.
        assertTrue("progress max", screen.processDialog.getMax() > screen.getProgressOffset());
        // The ready dialog is expected to be the most recent alert dialog.
        AlertDialog ready = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("ready dialog", ready.isShowing());
        ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with a NullPointerException if nothing was started.
        assertEquals(next.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The output path of the job just run, which becomes the input of the next step.
        return FfmpegCommands.getOutputPath();
    }

    /** The result must be a GIF and open in the GIF editor. */
    static String ok(BaseVideoActivity screen) throws Exception {
        String out = ok(screen, GifEditorActivity.class);
        // The GIF editor has been handed exactly this output.
        assertEquals(out, GifEditorActivity.getGifPath());
        // The probe's codec name confirms that the file really is a GIF.
        assertEquals("gif", TestMedia.probe(out, "stream=codec_name"));
        return out;
    }

    /** Runs the main looper until the work of the app's worker threads has come back to it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 30 s deadline, so that the wait fails instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idles the main looper so that posted results reach the screen, then sleeps briefly
            // to let the worker threads advance.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
