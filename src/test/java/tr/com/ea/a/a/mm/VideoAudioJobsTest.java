/*
 * Drives three audio jobs end to end under Robolectric with real generated media: the sound of a
 * video, music under a video, and status parts. Each test places a clip with pick, builds the
 * activity, moves its range bar or controls as a user would, then runJob runs the job and returns
 * the Intent that follows it. The results are read back through shared static state, namely
 * AudioEditorActivity's audio path and duration and FfmpegCommands' source path, and measured with
 * TestMedia probes. The Config annotation installs the probing retriever shadow for every test.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.ea.a.a.mm.TestScreens.assertOpens;
import static tr.com.ea.a.a.mm.TestScreens.assertOutput;
import static tr.com.ea.a.a.mm.TestScreens.pick;
import static tr.com.ea.a.a.mm.TestScreens.pressReady;
import static tr.com.ea.a.a.mm.TestScreens.range;
import static tr.com.ea.a.a.mm.TestScreens.runJob;
import static tr.com.ea.a.a.mm.TestScreens.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import melterix.TestMedia;
import tr.com.ea.a.mm.R;

/** The sound of a video, music under a video, and WhatsApp status parts, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestMedia.ProbingRetriever.class)
public class VideoAudioJobsTest {
    /**
     * Each test gets a fresh directory for its clips and results, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void videoToAudioSavesTheTrimmedSoundUnderTheChosenName() throws Exception {
        pick(TestMedia.clip(folder.getRoot(), "clip.mp4", 3, 160, 120, true));
        VideoToAudioActivity toAudio = Robolectric.buildActivity(VideoToAudioActivity.class).setup().get();
        // The checks below expect the span 5..25 to give a 2 s sound, so the bar moves in tenths
        // of a second: 25 − 5 = 20 tenths.
        range(toAudio.rangeBar, 5, 25);
        ((TextView) toAudio.findViewById(R.id.musicName)).setText("tone");

        // The result path and length are read from AudioEditorActivity's static fields, so they
        // are only meaningful after the job has run.
        assertOpens(AudioEditorActivity.class, runJob(toAudio));
        String out = AudioEditorActivity.getAudioPath();
        // The pattern accepts tone.m4a and also a numbered form such as tone_2.m4a.
        assertTrue(out, new File(out).getName().matches("tone(_\\d+)?\\.m4a"));
        // The file's own length and the duration handed to the editor must both agree with the 2 s
        // span.
        assertEquals(2.0, TestMedia.duration(out), 0.15);
        assertEquals(2000, AudioEditorActivity.getAudioDuration(), 150);
        // The probe lists only an audio stream, so the picture is dropped.
        assertEquals("audio", TestMedia.probe(out, "stream=codec_type"));

        // a video named without an extension offers its whole name
        File bare = new File(folder.getRoot(), "bare");
        // The copy is the same clip, so only the missing extension differs from the first case.
        Files.copy(new File(folder.getRoot(), "clip.mp4").toPath(), bare.toPath());
        pick(bare.getPath());
        toAudio = Robolectric.buildActivity(VideoToAudioActivity.class).setup().get();
        assertEquals("bare", ((TextView) toAudio.findViewById(R.id.musicName)).getText().toString());
    }

    @Test
    public void videoPlusMusicRepeatsTheShorterOfVideoAndMusic() throws Exception {
        String video = TestMedia.clip(folder.getRoot(), "clip.mp4", 4, 160, 120, false);
        String music = folder.getRoot() + "/music.m4a";
        // The 1.5 s tone is shorter than the 4 s clip.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=300", "-t", "1.5", music);
        pick(video);
        // The music and its length in milliseconds are handed over as the audio picker would leave
        // them.
        AudioEditorActivity.setAudio(music, 1500);
        VideoPlusMusicActivity plusMusic = Robolectric.buildActivity(VideoPlusMusicActivity.class).setup().get();

        assertOpens(VideoEditorActivity.class, runJob(plusMusic));
        String out = FfmpegCommands.getSourcePath();
        assertOutput(out, 4, "160x120", "video,audio");
        // The audio runs the full 4 s, so the 1.5 s music repeats under the video.
        assertEquals(4, TestMedia.streamDuration(out, "a"), 0.2);

        // music longer than the video: the video repeats to fit the whole music
        String longMusic = folder.getRoot() + "/long.m4a";
        // This 9 s tone is more than twice the 4 s clip.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=300", "-t", "9", longMusic);
        pick(video);
        AudioEditorActivity.setAudio(longMusic, 9000);
        plusMusic = Robolectric.buildActivity(VideoPlusMusicActivity.class).setup().get();
        assertOpens(VideoEditorActivity.class, runJob(plusMusic));
        out = FfmpegCommands.getSourcePath();
        assertEquals("160x120", TestMedia.size(out));
        // The sound keeps its whole 9 s.
        assertEquals(9, TestMedia.streamDuration(out, "a"), 0.2);
        // ffmpeg 5.1's -shortest lets the re-encoded video run a little past the music
        assertTrue(TestMedia.streamDuration(out, "v") >= 8.9);
    }

    @Test
    public void whatsAppStatusSendsTheBoomerangInStatusLengthParts() throws Exception {
        // An 18 s clip leaves room for the 16 s span chosen below.
        pick(TestMedia.clip(folder.getRoot(), "clip.mp4", 18, 160, 120, true));
        WhatAppStatusActivity status = Robolectric.buildActivity(WhatAppStatusActivity.class).setup().get();
        // a part's row built again shows the frame already fetched for it
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(FfmpegCommands.getSourcePath()), 0, 200, 200,
                TestMedia.frame(FfmpegCommands.getSourcePath(), 0));
        // Each pass builds the first row afresh, and waitFor holds until its cell has a picture.
        for (int i = 0; i < 2; i++) {
            ImageView cell = status.previewGrid.getAdapter().getView(0, null, status.previewGrid).findViewById(R.id.picture1);
            waitFor(() -> cell.getDrawable() != null);
        }
        // 20..180 in tenths selects 2.0 s to 18.0 s.
        range(status.rangeBar, 20, 180);
        status.findViewById(R.id.boomerang).performClick();

        Intent send = runJob(status);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("video/*", send.getType());
        List<Uri> parts = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // 32 s split into parts of at most 29 s gives two parts.
        assertEquals(2, parts.size());
        assertOutput(parts.get(0).getPath(), 29.2, "160x120", "video,audio");
        // the 16 s span forward and back: 32 s in parts of at most 29 s (cut at key frames)
        double last = TestMedia.duration(parts.get(1).getPath());
        // The rest is 32 − 29.2 ≈ 2.8 s, and cuts land on key frames, so the bounds are loose: at
        // least 2.5 s and under 29 s.
        assertTrue(String.valueOf(last), last >= 2.5 && last < 29);

        // without WhatsApp the menu opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The ready dialog is shown again so its button can be pressed a second time.
        status.readyDialog.show();
        assertOpens(MenuActivity.class, pressReady(status));
    }
}
