/*
 * Makes a 2.5 s 320x240 clip and checks what VideoInfo reports from its path: duration in
 * milliseconds and whole seconds, a scaled resolution, the info text and the file size in
 * megabytes.
 */
package melterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import melterix.TestMedia;

/** A clip made with ffmpeg; its facts, as ffprobe reads them, are registered with the host's retriever. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsTheClipsFacts() throws Exception {
        String path = TestMedia.clip(tmp.getRoot(), "clip.mp4", 2.5, 320, 240, false);

        VideoInfo info = new VideoInfo(path);
        assertTrue(info.isVideo());
        assertEquals(2500, info.getDuration(false));
        // The 2500 ms duration truncates to 2 whole seconds, and a scale of 0.5 halves 320x240 to
        // 160x120, joined by the given separator.
        assertEquals(2, info.getDurationSeconds());
        assertEquals("160x120", info.getScaledResolution(0.5f, "x"));
        String text = info.getInfoText(RuntimeEnvironment.getApplication());
        assertTrue(text, text.startsWith("clip.mp4\n") && text.contains("00:02") && text.contains("320x240"));
        // Megabytes are bytes divided by 1048576 (1024*1024), compared as floats within 1e-6.
        assertEquals(new File(path).length() / 1048576f, info.getFileSizeMb(), 1e-6);
    }
}
