package melterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/** A clip made with ffmpeg; its facts, as ffprobe reads them, are registered with the host's retriever. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void reportsTheClipsFacts() throws Exception {
        String path = new File(tmp.getRoot(), "clip.mp4").getPath();
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "2.5",
                "-c:v", "mpeg4", path);
        String[] facts = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "csv=p=0", path).trim().split("\\s+|,");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, facts[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, facts[1]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(facts[2]) * 1000)));

        VideoInfo info = new VideoInfo(path);
        assertTrue(info.isVideo());
        assertEquals(2500, info.getDuration(false));
        assertEquals(2, info.getDurationSeconds());
        assertEquals("160x120", info.getScaledResolution(0.5f, "x"));
        String text = info.getInfoText(RuntimeEnvironment.getApplication());
        assertTrue(text, text.startsWith("clip.mp4\n") && text.contains("00:02") && text.contains("320x240"));
        assertEquals(new File(path).length() / 1048576f, info.getFileSizeMb(), 1e-6);
    }
}
