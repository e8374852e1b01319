/*
 * Creates short test clips by running the host's ffmpeg and reads their facts back with ffprobe.
 * It hands width, height, rotation, duration, audio presence and a few decoded frames to
 * Robolectric's shadow MediaMetadataRetriever, keyed by file path, so app code that queries the
 * retriever sees the real file. Every tool call goes through run, which fails the test on a
 * non-zero exit. ProbingRetriever does the same registration lazily, the first time the app opens
 * a file it wrote itself. awaitJob polls the app's static EncodeState and FfmpegRunner until a
 * whole multi-pass job has ended, and the remaining helpers build and compare bitmaps pixel by
 * pixel.
 */
package melterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import melterix.ffmpeg.EncodeState;
import melterix.ffmpeg.FfmpegRunner;
import melterix.util.Transcoder;

/**
 * Test media made with Debian's ffmpeg, read back with ffprobe, and the host's part: a file's facts
 * registered with Robolectric's MediaMetadataRetriever, and waiting for the app's ffmpeg runs.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /** Runs a command and returns what it printed; fails the test on a non-zero exit. */
    public static String run(String... command) throws Exception {
        // Standard error is merged into the output so a failing tool's message reaches the
        // assertion; all output is read before waitFor, so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The captured output is the assertion message, so a failed command shows what the tool
        // printed.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * A clip of the lavfi test picture, with a tone when audio is set, coded with ffmpeg's defaults and the
     * given output options (e.g. "-g", "10"); its facts are registered.
     */
    public static String clip(File dir, String name, double seconds, int width, int height, boolean audio,
            String... coding) throws Exception {
        String path = new File(dir, name).getPath();
        // Quiet logging keeps the output to errors, and -y lets a rerun overwrite the file;
        // testsrc draws its test picture at 10 frames a second.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=10"));
        // The sine source is endless, like testsrc; only the -t that follows bounds them.
        if (audio) command.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=440"));
        // Placed after the inputs, -t is an output option and cuts both streams to the requested
        // seconds.
        command.addAll(List.of("-t", String.valueOf(seconds), "-pix_fmt", "yuv420p"));
        // The caller's options sit right before the output path, so they too apply to the output.
        command.addAll(List.of(coding));
        command.add(path);
        run(command.toArray(new String[0]));
        // Registration must follow the write, since it probes the finished file.
        register(path);
        return path;
    }

    /** ffprobe's answer for one entry, e.g. probe(path, "format=duration") or probe(path, "stream=codec_type"). */
    public static String probe(String path, String entries) throws Exception {
        // csv=p=0 prints bare values, one line per stream, e.g. "video\naudio" for a clip with a
        // tone; trim drops the trailing newline.
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).trim();
    }

    public static double duration(String path) throws Exception {
        return Double.parseDouble(probe(path, "format=duration"));
    }

    /** "WxH" of the first video stream. */
    public static String size(String path) throws Exception {
        // The x separator joins the two values, giving e.g. "160x120" for a stream 160 wide and
        // 120 high.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=p=0:s=x", path).trim();
    }

    /** Registers the file's real facts (from ffprobe) and its first frame with the host's retriever. */
    public static void register(String path) throws Exception {
        String[] wh = size(path).split("x");
        // Asks for both the display-matrix rotation and the rotate tag; the regex keeps only
        // digits, minus signs and newlines, dropping the commas of empty csv fields.
        String rotation = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream_side_data=rotation:stream_tags=rotate", "-of", "csv=p=0", path).replaceAll("[^-0-9\n]", "").trim();
        // Only the first number counts, and its sign is flipped into 0 to 359: -90 gives (360 +
        // 90) % 360 = 90, 90 gives 270, and no rotation at all gives 0.
        int degrees = rotation.isEmpty() ? 0 : (360 - Integer.parseInt(rotation.split("\\s+")[0])) % 360;
        // Values are registered as strings, the form in which extractMetadata returns them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, wh[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, wh[1]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(degrees));
        // Seconds to whole milliseconds, e.g. 2.4999 s becomes 2500.
        long ms = Math.round(duration(path) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        boolean audio = probe(path, "stream=codec_type").contains("audio");
        // No audio registers null rather than "no", matching a retriever that has no value for the
        // key.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
        // Both callers in this file pass files with a video stream.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        // Frame keys are in microseconds; -1 and 0 both give the first frame, covering a lookup
        // with no particular time and one at the very start.
        ShadowMediaMetadataRetriever.addFrame(path, -1, frame(path, 0));
        // For a 2500 ms clip the middle key below is 2500 * 1000 / 2 = 1250000 microseconds, and
        // its picture is taken at 2500 / 2000.0 = 1.25 s.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame(path, 0));
        // ThumbnailUtils.createVideoThumbnail asks for the middle frame
        ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, frame(path, ms / 2000.0));
    }

    /** The frame at the given second, decoded from a PNG that ffmpeg writes. */
    public static Bitmap frame(String path, double second) throws Exception {
        // A fresh temp name per call, so repeated or parallel grabs never overwrite each other's
        // picture.
        File png = File.createTempFile("frame", ".png");
        // -ss before -i seeks the input; -frames:v 1 writes a single picture, and the .png name
        // makes ffmpeg write PNG.
        run("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(second), "-i", path, "-frames:v", "1", png.getPath());
        return decode(png.getPath());
    }

    /** BitmapFactory.decodeFile by a stream, which the host reads without file descriptors. */
    public static Bitmap decode(String path) throws Exception {
        // The stream is closed once the bitmap is decoded, even when decoding throws.
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Waits until the screen's worker and every ffmpeg run it starts have ended (a job may run several
     * passes in turn), running the main looper's posted work between polls.
     */
    public static void awaitJob() throws Exception {
        // Milliseconds without any activity; the wait ends only after 1500 of them in a row, so
        // the short gap between one pass ending and the next starting does not end it early.
        long quiet = 0;
        // up to two minutes: a loaded machine runs the longer jobs' passes slowly
        for (int i = 0; i < 2400 && quiet < 1500; i++) {
            // Work posted to the main looper runs only when the test idles it, so any step of the
            // job posted there would never start without this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            boolean busy = EncodeState.running || FfmpegRunner.getInstance(null).isRunning();
            // Any busy poll resets the count, so 30 consecutive idle polls of 50 ms are needed;
            // the loop itself is capped at 2400 × 50 ms = 120 s.
            quiet = busy ? 0 : quiet + 50;
        }
        // Reached on quiet or on the time cap; only the cap can leave the flag set.
        assertFalse("ffmpeg still running", EncodeState.running);
        // Delivers whatever the last run posted to the main thread after it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's retriever for files the app writes itself (conversions, copies): a file's real facts
     * are registered the first time it is opened. Use with @Config(shadows = TestMedia.ProbingRetriever.class).
     */
    @Implements(MediaMetadataRetriever.class)
    public static class ProbingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Shared by every instance and thread; each entry holds path, modification time and
         * length, so each written version of a file is probed once.
         */
        private static final Set<String> known = ConcurrentHashMap.newKeySet();

        @Implementation
        protected void setDataSource(String path) {
            learn(path);
            super.setDataSource(path);
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            // Only the URI's path is probed; a URI whose path is not a local file is passed on
            // unlearnt.
            learn(uri.getPath());
            super.setDataSource(context, uri);
        }

        private static void learn(String path) {
            // The null check keeps the File constructor from throwing.
            File file = new File(path == null ? "" : path);
            // a file written again (another test, or a name made within the same second) is learnt again
            String version = path + " " + file.lastModified() + " " + file.length();
            // A missing file is never recorded, so a later open probes it once it exists; add
            // returns false for a version already seen.
            if (!file.isFile() || !known.add(version)) return;
            try {
                // Files with video get the full registration; others, such as audio-only output,
                // get only their duration.
                if (probe(path, "stream=codec_type").contains("video")) register(path);
                else addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(duration(path) * 1000)));
            } catch (Exception | AssertionError e) {
                // run fails by AssertionError and parsing by exceptions; either way the version is
                // forgotten so the next open tries again, and this open proceeds without
                // registered facts.
                known.remove(version);
            }
        }
    }

    /** The number of frames of the first video stream, as ffprobe decodes them. */
    public static int frames(String path) throws Exception {
        // -count_frames decodes the whole stream to count, so it is exact but takes as long as a
        // decode.
        return Integer.parseInt(run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", path).trim());
    }

    /** The duration of one stream, e.g. "v:0" or "a:0". */
    public static double streamDuration(String path, String stream) throws Exception {
        // The selector follows ffprobe's stream specifiers; a missing stream or duration fails the
        // parse.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries",
                "stream=duration", "-of", "csv=p=0", path).trim());
    }

    /** Mean difference of the two pictures' red, green and blue, sampled on a grid. */
    public static double diff(Bitmap a, Bitmap b) {
        long sum = 0;
        int n = 0;
        // Samples the centre of each 8x8 cell over a's size, so b must be at least as large; a
        // picture under 5 pixels on a side gives n = 0 and the result NaN.
        for (int y = 4; y < a.getHeight(); y += 8) {
            for (int x = 4; x < a.getWidth(); x += 8) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
                n++;
            }
        }
        // Per-channel mean on 0 to 255: identical pictures give 0, black against white gives 765 /
        // 3 = 255.
        return sum / (3.0 * n);
    }

    /** Whether the pixel's red, green and blue each lie within tolerance of the colour's. */
    public static boolean near(int rgb, int pixel, int tolerance) {
        // Shifts 0, 8 and 16 test blue, green and red; alpha is ignored. With tolerance 2, (116,
        // 96, 76) matches (117, 95, 78).
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 255) - (pixel >> shift & 255)) > tolerance) return false;
        }
        return true;
    }

    public static boolean red(int pixel) {
        // A strongly red pixel: TL (200, 40, 40) passes, BR (230, 230, 60) fails on green.
        return Color.red(pixel) > 180 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }

    /** A width x height picture of one colour. */
    public static Bitmap picture(int color, int width, int height) {
        // ARGB_8888 keeps full 8-bit channels and alpha, so exact getPixel comparisons hold.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Four colours for blocks, each apart from every other by over 100 in at least one channel.
     */
    public static final int TL = Color.rgb(200, 40, 40), TR = Color.rgb(40, 200, 40), BL = Color.rgb(40, 40, 200),
            BR = Color.rgb(230, 230, 60);

    /** A 160x120 picture of four coloured blocks. */
    public static Bitmap blocks() {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        int[] colors = {TL, TR, BL, BR};
        // y / 60 * 2 + x / 80 picks the quadrant: (100, 70) gives 1 * 2 + 1 = 3, BR; (10, 10)
        // gives 0, TL.
        for (int y = 0; y < 120; y++) for (int x = 0; x < 160; x++) bitmap.setPixel(x, y, colors[y / 60 * 2 + x / 80]);
        return bitmap;
    }
}
