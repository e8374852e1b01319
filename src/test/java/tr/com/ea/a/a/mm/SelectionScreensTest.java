/*
 * Tests the video, GIF, picture and audio selection screens against real files that ffmpeg makes
 * once for the whole class. The folder is passed to MediaStoreProvider through a system property,
 * so the screens' cursors list these files. Each test opens a screen with or without
 * multi-selection and compares the cursor's order with the grid. It then narrows the list by
 * folder through the toolbar dialog, taps a cell, and checks the static field or the result where
 * the choice lands. The tests share the files and only read them.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SearchView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.com.ea.a.mm.R;

import melterix.TestMedia;
import melterix.stub.MediaStoreProvider;

/** The four selection screens over a folder of ffmpeg-made files, served by the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionScreensTest {

    /**
     * This is a class rule, so a single folder serves all the tests and is deleted after the last
     * one.
     */
    @ClassRule public static final TemporaryFolder folder = new TemporaryFolder();

    /** Name, then ffmpeg's input; files made later get higher ids, so they are listed first. */
    @BeforeClass
    public static void makeFiles() throws Exception {
        // Each row holds a path relative to the folder and a lavfi input, and the extension sets
        // the output format. The 0.04 s colour inputs give single-frame stills.
        String[][] files = {
            {"Camera/a.mp4", "testsrc=s=64x48:d=2"}, {"Camera/short.mp4", "testsrc=s=64x48:d=0.5"},
            {"Camera/p.jpg", "color=red:s=40x30:d=0.04"}, {"Camera/g.gif", "testsrc=s=32x24:d=0.3"},
            {"Music/song.mp3", "sine=d=2"}, {"Fun/live.m4a", "sine=d=1.5"}, {"Music/beep.mp3", "sine=d=0.5"},
            {"Fun/b.mkv", "testsrc=s=80x60:d=3"}, {"Fun/q.png", "color=blue:s=20x10:d=0.04"},
            {"Fun/h.gif", "testsrc=s=16x12:d=0.3"},
        };
        for (int i = 0; i < files.length; i++) {
            File out = new File(folder.getRoot(), files[i][0]);
            // Creates Camera, Music and Fun before ffmpeg writes into them.
            out.getParentFile().mkdirs();
            TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", files[i][1], out.getPath());
            // Spaces the modification times 10 s apart in row order, so a later row is newer; for
            // example, Fun/b.mkv in row 7 comes before Camera/a.mp4 in row 0.
            out.setLastModified(1_600_000_000_000L + i * 10_000L);
        }
        // A file that is not media; none of the screens lists it.
        new File(folder.getRoot(), "Fun/notes.txt").createNewFile();
        // Points MediaStoreProvider at the folder, and clearSetting removes the property after the
        // class so other test classes are not affected.
        System.setProperty(MediaStoreProvider.FOLDER_PROPERTY, folder.getRoot().getPath());
    }

    @AfterClass
    public static void clearSetting() {
        System.clearProperty(MediaStoreProvider.FOLDER_PROPERTY);
    }

    private static String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static <T extends Activity> T open(Class<T> screen, boolean multi) {
        // The screens read MULTI_SELECTION from their starting intent to decide between a checking
        // tap and a returning tap.
        Intent intent = new Intent().putExtra("MULTI_SELECTION", multi);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The names of the files the grid lists, in order, as its cursor holds them. */
    private static List<String> listed(GridView grid, Cursor cursor) {
        List<String> names = new ArrayList<>();
        // Walks the whole cursor from its first row, keeping only the file name of each _data
        // path.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(new File(cursor.getString(cursor.getColumnIndexOrThrow("_data"))).getName());
        }
        // The adapter must show exactly one cell per cursor row.
        assertEquals(names.size(), grid.getAdapter().getCount());
        return names;
    }

    private static void press(Activity screen, String text) {
        ViewGroup bar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Buttons are found by their shown text; a text that matches none clicks nothing, and
            // the next check then fails.
            if (bar.getChildAt(i) instanceof Button && text.equals(((Button) bar.getChildAt(i)).getText().toString())) {
                bar.getChildAt(i).performClick();
            }
        }
        // Runs whatever the click posted, such as a dialog or a new query, before the caller reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The folder button, then the named folder in its dialog. */
    private static void chooseFolder(Activity screen, String name) {
        press(screen, screen.getString(R.string.folder));
        // The folder list is taken as the most recently shown alert dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter folders = dialog.getListView().getAdapter();
        for (int i = 0; i < folders.getCount(); i++) {
            // Items are compared through toString, so each item must print as its folder's name.
            if (name.equals(folders.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(GridView grid, int position) {
        // Passes a newly built cell as the clicked view, and uses the position as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Whether the cell the grid builds again for position shows the check mark. */
    private static boolean checked(GridView grid, int position) {
        // Builds a new cell because the grid is not laid out; the check mark is the child with id
        // secilmis, shown as VISIBLE.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.secilmis).getVisibility() == View.VISIBLE;
    }

    @Test
    public void videoScreenListsClipsAndReturnsTheChosenOnes() {
        VideoSelectionActivity screen = open(VideoSelectionActivity.class, true);
        // short.mp4 is made but not listed; the two clips appear newest first.
        assertEquals(Arrays.asList("b.mkv", "a.mp4"), listed(screen.gridView, screen.cursor));
        tap(screen.gridView, 0);
        assertTrue(checked(screen.gridView, 0));
        assertFalse(checked(screen.gridView, 1));
        // Changing the folder keeps the earlier tap, and the paths returned below list Fun's clip
        // first and Camera's second, in tap order.
        chooseFolder(screen, "Camera");
        assertEquals(Arrays.asList("a.mp4"), listed(screen.gridView, screen.cursor));
        tap(screen.gridView, 0);
        press(screen, "Done");
        assertEquals(Arrays.asList(path("Fun/b.mkv"), path("Camera/a.mp4")), FfmpegCommands.getPaths());
        // RESULT_OK lets the menu go on to the tool.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void gifScreenListsGifsAndHandsTheTappedOneToTheEditor() {
        // In single mode, a tap ends the screen instead of marking the cell.
        GifSelectionActivity screen = open(GifSelectionActivity.class, false);
        assertEquals(Arrays.asList("h.gif", "g.gif"), listed(screen.gridView, screen.cursor));
        chooseFolder(screen, "Camera");
        assertEquals(Arrays.asList("g.gif"), listed(screen.gridView, screen.cursor));
        tap(screen.gridView, 0);
        assertEquals(path("Camera/g.gif"), GifEditorActivity.getGifPath());
        // Width and height are read from the file when it is picked, and match the 32x24 it was
        // made with.
        assertEquals(32, GifEditorActivity.getGifFile().getWidth());
        assertEquals(24, GifEditorActivity.getGifFile().getHeight());
        assertTrue(screen.isFinishing());

        GifSelectionActivity multi = open(GifSelectionActivity.class, true);
        // In multi mode, a tap only marks the cell: position 1 is checked and position 0 is not.
        tap(multi.gridView, 1);
        assertTrue(checked(multi.gridView, 1));
        assertFalse(checked(multi.gridView, 0));
    }

    @Test
    public void pictureScreenListsPicturesAndReturnsTheTappedOne() {
        PictureSelectionActivity screen = open(PictureSelectionActivity.class, false);
        assertEquals(Arrays.asList("q.png", "p.jpg"), listed(screen.gridView, screen.cursor));
        chooseFolder(screen, "Camera");
        assertEquals(Arrays.asList("p.jpg"), listed(screen.gridView, screen.cursor));
        tap(screen.gridView, 0);
        // Unlike the GIF screen, this screen reports its pick through a static field and a result
        // code.
        assertEquals(path("Camera/p.jpg"), PictureSelectionActivity.getSelectedPicture());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void audioScreenListsSongsNarrowsByTextAndFolderAndReturnsTheTappedOne() {
        AudioSelectionActivity screen = open(AudioSelectionActivity.class, false);
        assertEquals(Arrays.asList("live.m4a", "song.mp3"), listed(screen.gridView, screen.cursor));
        // This screen's search box uses the id gif_search_view.
        SearchView search = screen.findViewById(R.id.gif_search_view);
        Cursor first = screen.cursor;
        search.setQuery("live", false);
        // A new query replaces the cursor and closes the old one.
        assertTrue(first.isClosed());
        assertEquals(Arrays.asList("live.m4a"), listed(screen.gridView, screen.cursor));
        // An empty query restores the full list before the folder narrows it; beep.mp3 stays out
        // of Music's list.
        search.setQuery("", false);
        chooseFolder(screen, "Music");
        assertEquals(Arrays.asList("song.mp3"), listed(screen.gridView, screen.cursor));
        tap(screen.gridView, 0);
        assertEquals(path("Music/song.mp3"), AudioEditorActivity.getAudioPath());
        // song.mp3 holds 2 s of tone, so its duration in milliseconds is just under 2000 and the
        // check allows for that.
        assertTrue(AudioEditorActivity.getAudioDuration() > 1900);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
