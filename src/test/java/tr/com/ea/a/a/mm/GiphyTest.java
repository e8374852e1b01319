package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import giphy.GiphyServer;
import melterix.util.MediaInfo;
import tr.com.ea.a.mm.R;

/** The GIF server jobs against the stand-in, started on a free local port over GIFs made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class GiphyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GiphyServer server;

    @Before
    public void startServer() throws Exception {
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=32x24:r=5:d=0.6", gif("blue-cat.gif"));
        ffmpeg("-f", "lavfi", "-i", "color=c=green:s=48x36:r=5:d=0.6", gif("green-dog.gif"));
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=40x30:r=5:d=0.6", gif("red-cat.gif"));
        server = new GiphyServer(tmp.getRoot(), 0);
        server.start();
        System.setProperty("giphy.url", server.getBaseUrl());
        GifSearchActivity.trendingItems.clear();
        GifSearchActivity.showingSearchResults = false;
        BaseVideoActivity.gifStickers.clear();
    }

    @After
    public void stopServer() {
        System.clearProperty("giphy.url");
        server.stop();
    }

    private String gif(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static void ffmpeg(String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("ffmpeg", "-v", "error", "-y");
        builder.command().addAll(List.of(args));
        Process p = builder.redirectErrorStream(true).start();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
    }

    /** Runs the main looper until the work of the app's worker threads has come back to it. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String names(List<MediaInfo> items) {
        StringBuilder names = new StringBuilder();
        for (MediaInfo item : items) {
            String url = item.getDownloadUrl();
            names.append(url.substring(url.lastIndexOf('/') + 1)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void trendingGridShowsTheFolderAndSearchNarrowsIt() throws Exception {
        GifSearchActivity screen = Robolectric.buildActivity(GifSearchActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("blue-cat.gif green-dog.gif red-cat.gif", names(GifSearchActivity.getDisplayedItems()));

        ((android.widget.SearchView) screen.findViewById(R.id.gif_search_view)).setQuery("cat", true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("blue-cat.gif red-cat.gif", names(GifSearchActivity.getDisplayedItems()));

        grid.performItemClick(null, 1, 1);
        assertEquals(GifDownloadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("red-cat.gif", names(List.of(GifSearchActivity.selectedItem)));
    }

    @Test
    public void searchPagesFromAnOffsetAppendToTheResults() {
        GifSearchActivity.searchGifs("Cat", 0, 1);
        GifSearchActivity.searchGifs("Cat", 1, 5);
        assertEquals("blue-cat.gif red-cat.gif", names(GifSearchActivity.searchItems));
        GifSearchActivity.searchGifs("cat dog", 0, 5);
        assertEquals("", names(GifSearchActivity.searchItems));
    }

    @Test
    public void downloadWritesTheGifAndTheEditorOpensIt() throws Exception {
        GifSearchActivity.loadTrending(210);
        GifSearchActivity.selectedItem = GifSearchActivity.trendingItems.get(1);
        GifDownloadActivity screen = Robolectric.buildActivity(GifDownloadActivity.class).setup().get();
        ((ViewGroup) screen.findViewById(R.id.gifPreview).getParent()).getChildAt(2).performClick();
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(screen.gifPath));
        assertArrayEquals(Files.readAllBytes(new File(gif("green-dog.gif")).toPath()),
                Files.readAllBytes(new File(screen.gifPath).toPath()));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(GifEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(screen.gifPath, GifEditorActivity.getGifPath());
    }
}
