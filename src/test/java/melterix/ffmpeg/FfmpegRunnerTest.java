/*
 * Runs the FfmpegRunner singleton against the host's ffmpeg, handing each run a new EncodeState
 * that parses the tool's output and reports to a FrameCallback whose last answers land in fields.
 * Completion is seen only through the static EncodeState.running flag, after which the main looper
 * is idled so callbacks posted there have run. The tests cover a probe, convert and copy job with
 * temp-file cleanup, failure flags taken from error lines, and cancelling.
 */
package melterix.ffmpeg;

import static melterix.TestMedia.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import melterix.util.DoubleProgressDialog;
import tr.com.ea.a.a.mm.FfmpegCommands;
import melterix.util.Transcoder;

/** The app's ffmpeg runner with Debian's ffmpeg, driven the way MediaHelper and the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegRunnerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DoubleProgressDialog dialog = new DoubleProgressDialog(context);
    private final FfmpegRunner runner = FfmpegRunner.getInstance(context);
    /**
     * Set only by the callback; null until a run reports.
     */
    private String success, failure;
    private int progress;
    private final FrameCallback callback = new FrameCallback() {
        public void onSuccess(String path) { success = path; }
        public void onFailure(String message) { failure = message; }
        public void onProgress(int value) { progress = value; }
        public void onMessage(String id) {}
    };

    private void await() throws Exception {
        // At most 600 polls of 100 ms, 60 s in all; the assertion fails if the run is still going.
        for (int i = 0; i < 600 && EncodeState.running; i++) Thread.sleep(100);
        assertFalse(EncodeState.running);
        // Idling after the run ends lets anything it posted to the main thread reach the fields
        // before they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void execute(String... arguments) throws Exception {
        runner.execute(arguments, new EncodeState(context, dialog, callback, true, 0, false));
        await();
    }

    @Test
    public void convertsAClipAndDropsItsTempFileWhenTheJobEnds() throws Exception {
        Transcoder.initEngine(context);
        String clip = File.createTempFile("clip", ".mp4").getPath();
        // A 3 s, 160x120 clip at 10 frames a second with no audio stream.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10", "-pix_fmt", "yuv420p", clip);

        // MediaHelper's probe, then the pass its flags select for a clip without audio
        Transcoder.probeInput(context, clip, dialog);
        await();
        assertFalse(EncodeState.hasAudio || EncodeState.clip);
        String converted = Transcoder.addSilentAudio(context, clip, dialog);
        // Registered as the job's temp file; the last check of this test shows the job's end
        // deletes it.
        Transcoder.addTempFile(converted);
        await();
        assertEquals("video\naudio", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", converted).trim());
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", converted).trim());
        // Adding silence keeps the 3 s length within 0.2 s.
        assertEquals(3.0, seconds, 0.2);
        Transcoder.probeInput(context, converted, dialog);
        await();
        // The second probe now reports the added track.
        assertTrue(EncodeState.hasAudio);

        // the job's final pass reports its progress in hundredths of a second and its output, and
        // the job's temp files go
        String output = Transcoder.tempDir(context);
        // Copies the first second: in hundredths of a second the final progress is about 100,
        // checked within 10.
        execute("-y", "-i", converted, "-t", "1", "-c", "copy", output);
        assertEquals(100, progress, 10);
        // The dialog shows the same value the callback got.
        assertEquals(progress, dialog.getProgress());
        assertEquals(output, success);
        assertTrue(new File(output).exists());
        assertFalse(new File(converted).exists());
    }

    @Test
    public void failureReachesOnFailureWithItsFlags() throws Exception {
        // /dev/full fails every write with ENOSPC, so ffmpeg prints "No space left on device".
        execute("-y", "-f", "lavfi", "-i", "testsrc=duration=1", "-f", "mp4", "/dev/full");
        assertNull(success);
        assertTrue(failure.contains("No space left on device"));
        assertTrue(EncodeState.noSpaceError);
        // Only the matching flag is raised; the others stay false.
        assertFalse(EncodeState.outOfMemory || EncodeState.hasAmrNb);

        EncodeState state = new EncodeState(context, dialog, callback, true, 0, false);
        // Starting a state clears the static flags left by the earlier failed run.
        state.start(new String[] { "out.mp4" });
        assertFalse(EncodeState.noSpaceError);
        // Lines are fed directly, without a process; each flag is raised by recognising its error
        // text.
        state.onLine("[mp4 @ 0x5581] Could not find tag for codec amr_nb in stream #1, codec not currently supported in container");
        state.onLine("Error while filtering: Cannot allocate memory");
        assertTrue(EncodeState.hasAmrNb && EncodeState.outOfMemory);
    }

    @Test
    public void cancelEndsTheRunningCommand() throws Exception {
        // -re paces the endless test source in real time and -t 60 bounds it, so the run lasts
        // about a minute, ample time to cancel; -f null discards the output.
        runner.execute(new String[] { "-re", "-f", "lavfi", "-i", "testsrc", "-t", "60", "-f", "null", "-" },
                new EncodeState(context, dialog, callback, true, 0, false));
        // Waits up to 30 s for it to start, then half a second more so it is well under way.
        for (int i = 0; i < 300 && !runner.isRunning(); i++) Thread.sleep(100);
        Thread.sleep(500);
        assertTrue(runner.isRunning());
        // a job started meanwhile is reported failed
        FfmpegCommands.cropVideo(context, 16, 16, 0, 0, dialog, callback, 0);
        assertEquals("ffmpeg is already running", failure);
        // Cleared so the checks below can show that cancelling reports neither success nor
        // failure.
        failure = null;
        runner.cancel();
        for (int i = 0; i < 300 && EncodeState.running; i++) Thread.sleep(100);
        assertFalse(EncodeState.running || runner.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(success);
        assertNull(failure);
    }
}
