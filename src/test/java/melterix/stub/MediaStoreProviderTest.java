package melterix.stub;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The selection screens' own queries (copied from their code) against a folder of ffmpeg-made files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaStoreProviderTest {

    @ClassRule public static final TemporaryFolder folder = new TemporaryFolder();

    private static final String VIDEO = "(_data like '%.mp4' or _data like '%.3gp' or _data like '%.mkv' or _data like '%.flv' "
            + "or _data like '%.avi' or _data like '%.webm') and duration > 999 and _size > 0 and width > 0 and height > 0";
    private static final String PICTURE = "(_data like '%.jpg' or _data like '%.png' or _data like '%.jpeg')  and _size > 0 ";
    private static final String AUDIO = "(_data like '%.mp3' or _data like '%.m4a' ) and duration > 1000 and _size > 0";

    /** name, then ffmpeg input options; files made later get higher ids. */
    @BeforeClass
    public static void makeFiles() throws Exception {
        String[][] files = {
            {"Camera/a.mp4", "-f", "lavfi", "-i", "testsrc=s=64x48:d=2"},
            {"Camera/short.mp4", "-f", "lavfi", "-i", "testsrc=s=64x48:d=0.5"},
            {"Camera/p.jpg", "-f", "lavfi", "-i", "color=red:s=40x30", "-frames:v", "1"},
            {"Camera/g.gif", "-f", "lavfi", "-i", "testsrc=s=32x24:d=0.3"},
            {"Music/song.mp3", "-f", "lavfi", "-i", "sine=d=2"},
            {"Music/live.m4a", "-f", "lavfi", "-i", "sine=d=1.5"},
            {"Music/beep.mp3", "-f", "lavfi", "-i", "sine=d=0.5"},
            {"Fun/b.mkv", "-f", "lavfi", "-i", "testsrc=s=80x60:d=3"},
            {"Fun/q.png", "-f", "lavfi", "-i", "color=blue:s=20x10", "-frames:v", "1"},
            {"Fun/h.gif", "-f", "lavfi", "-i", "testsrc=s=16x12:d=0.3"},
        };
        for (int i = 0; i < files.length; i++) {
            File out = new File(folder.getRoot(), files[i][0]);
            out.getParentFile().mkdirs();
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
            cmd.addAll(List.of(files[i]).subList(1, files[i].length));
            cmd.add(out.getPath());
            assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
            out.setLastModified(1_600_000_000_000L + i * 10_000L);
        }
        new File(folder.getRoot(), "Fun/notes.txt").createNewFile();
        System.setProperty(MediaStoreProvider.FOLDER_PROPERTY, folder.getRoot().getPath());
    }

    @AfterClass
    public static void clearSetting() {
        System.clearProperty(MediaStoreProvider.FOLDER_PROPERTY);
    }

    private static ContentResolver cr() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Each row as name:column[:column]. */
    private static List<String> rows(Uri uri, String[] projection, String selection, String[] args, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = cr().query(uri, projection, selection, args, "_id DESC")) {
            while (c.moveToNext()) {
                String row = new File(c.getString(c.getColumnIndexOrThrow("_data"))).getName();
                for (String column : columns) row += ":" + c.getString(c.getColumnIndexOrThrow(column));
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void videoScreenListsClipsOverASecondNewestFirst() {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id", "_data", "duration"};
        assertEquals(List.of("b.mkv:3000", "a.mp4:2000"), rows(uri, projection, VIDEO, null, "duration"));
        assertEquals(List.of("a.mp4:2000"), rows(uri, projection, "_data like ? and " + VIDEO, new String[] {"%/Camera/%"}, "duration"));
    }

    @Test
    public void gifScreenListsGifsWithTheirSizeAndThumbnail() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id", "_data", "width", "height"};
        String gifs = "_data like '%.gif' and _size > 0 and width > 0 and height > 0";
        assertEquals(List.of("h.gif:16:12", "g.gif:32:24"), rows(uri, projection, gifs, null, "width", "height"));
        assertEquals(List.of("g.gif"), rows(uri, projection, "_data like '%/Camera/%' and " + gifs, null));
        try (Cursor c = cr().query(uri, projection, "_data like '%/Camera/%' and " + gifs, null, "_id DESC")) {
            c.moveToFirst();
            Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr(), c.getInt(0), 1, null);
            assertEquals(32, thumbnail.getWidth());
        }
    }

    @Test
    public void pictureScreenListsJpgAndPngOnly() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id", "_data"};
        assertEquals(List.of("q.png", "p.jpg"), rows(uri, projection, PICTURE, null));
        assertEquals(List.of("q.png"), rows(uri, projection, "_data like ? and " + PICTURE, new String[] {"%/Fun/%"}));
    }

    @Test
    public void audioScreenListsSongsOverASecondAndNarrowsByFolderAndText() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_data", "duration"};
        assertEquals(List.of("live.m4a", "song.mp3"), rows(uri, projection, AUDIO, new String[0]));
        assertEquals(List.of("live.m4a"), rows(uri, projection, "_data like ? and _data like ? and " + AUDIO,
                new String[] {"%live%", "%/Music/%"}));
    }
}
