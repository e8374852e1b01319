/*
 * Drives the GIF search, GIF download, live-sticker and video-link screens under Robolectric
 * against a local GiphyServer that serves a temporary folder. Before each test, startServer writes
 * three tiny GIFs with ffmpeg, starts the server and publishes its URL in the giphy.url system
 * property. It also empties the static lists that the screens share across tests. stopServer
 * undoes the property, the video source path and the server. The screens load on background
 * workers, so each test polls with waitFor until a progress dialog closes, a toast appears or an
 * activity starts, and only then asserts.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.ea.a.a.mm.TestScreens.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import giphy.GiphyServer;
import melterix.TestMedia;
import melterix.util.MediaInfo;
import tr.com.ea.a.mm.R;

/** The GIF server jobs against the stand-in, started on a free local port over GIFs made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class GiphyTest {

    /**
     * The temporary root holds the generated GIFs and clips and is also the folder the server is
     * built on, so every test starts with fresh files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GiphyServer server;

    @Before
    public void startServer() throws Exception {
        // Each GIF is 0.6 s at 5 fps, so it has three frames. Two of the three names contain
        // "cat", which the search assertions count on.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=32x24:r=5:d=0.6", gif("blue-cat.gif"));
        ffmpeg("-f", "lavfi", "-i", "color=c=green:s=48x36:r=5:d=0.6", gif("green-dog.gif"));
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=40x30:r=5:d=0.6", gif("red-cat.gif"));
        // Port 0 asks for any free port, so the URL below is read back from the started server
        // rather than built from a constant.
        server = new GiphyServer(tmp.getRoot(), 0);
        server.start();
        // Set before any activity is built, so the screens find the server through this property.
        System.setProperty("giphy.url", server.getBaseUrl());
        // These statics survive from one test to the next in the same JVM. Without clearing them,
        // trending items from an earlier test would still be listed, and trendingItems.get(1) in
        // the download test could name another file.
        GifSearchActivity.trendingItems.clear();
        GifSearchActivity.showingSearchResults = false;
        BaseVideoActivity.gifStickers.clear();
    }

    @After
    public void stopServer() {
        // Clears the property so that a later test class does not reach a stopped server. The
        // source path set by the link-download test is reset here too.
        System.clearProperty("giphy.url");
        FfmpegCommands.setSourcePath(null);
        server.stop();
    }

    /**
     * Resolves a file name inside the served folder. The download test uses the same path to
     * compare bytes.
     */
    private String gif(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static void ffmpeg(String... args) throws Exception {
        // "-v error" limits ffmpeg's output to errors, and "-y" overwrites an existing output file
        // without prompting.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        TestMedia.run(command.toArray(new String[0]));
    }

    private static String names(List<MediaInfo> items) {
        // Keeps what follows the last '/' of each download URL, so ".../blue-cat.gif" gives
        // "blue-cat.gif". Names are joined with spaces and the trailing space is trimmed, so an
        // empty list gives "".
        StringBuilder names = new StringBuilder();
        for (MediaInfo item : items) {
            String url = item.getDownloadUrl();
            names.append(url.substring(url.lastIndexOf('/') + 1)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void trendingGridShowsTheFolderAndSearchNarrowsIt() throws Exception {
        // setup() runs create, start and resume, which begins the trending load.
        GifSearchActivity screen = Robolectric.buildActivity(GifSearchActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        // The latest dialog is the load's progress dialog; the grid is read only after it closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("blue-cat.gif green-dog.gif red-cat.gif", names(GifSearchActivity.getDisplayedItems()));

        ((android.widget.SearchView) screen.findViewById(R.id.gif_search_view)).setQuery("cat", true);
        // Submitting "cat" leaves the two matching files, in the same order as the trending list.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("blue-cat.gif red-cat.gif", names(GifSearchActivity.getDisplayedItems()));
        // a new search leaves the list it refills out of the grid until it is done
        ((android.widget.SearchView) screen.findViewById(R.id.gif_search_view)).setQuery("cat", true);
        // Read right after the submit: the grid has gone back to the three trending items while
        // the search list is being refilled. It shows 2 again once the worker's dialog closes.
        assertEquals(3, grid.getAdapter().getCount());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, grid.getAdapter().getCount());

        // Position 1 of the filtered list is red-cat.gif (0 is blue-cat.gif). The click stores it
        // in the static selectedItem and starts GifDownloadActivity.
        grid.performItemClick(null, 1, 1);
        assertEquals(GifDownloadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("red-cat.gif", names(List.of(GifSearchActivity.selectedItem)));
    }

    @Test
    public void searchPagesFromAnOffsetAppendToTheResults() {
        // The arguments read as query, offset, limit. The first call takes one result from offset
        // 0 (blue-cat.gif); the second asks for up to five from offset 1 and gets only
        // red-cat.gif, appended to the first. The capitalised query still matches the lower-case
        // names.
        GifSearchActivity.searchGifs("Cat", 0, 1);
        GifSearchActivity.searchGifs("Cat", 1, 5);
        assertEquals("blue-cat.gif red-cat.gif", names(GifSearchActivity.searchItems));
    }

    @Test
    public void downloadWritesTheGifAndTheEditorOpensIt() throws Exception {
        // The list is filled by the time this call returns, so index 1 is green-dog.gif, whose
        // bytes are checked below.
        GifSearchActivity.loadTrending(210);
        GifSearchActivity.selectedItem = GifSearchActivity.trendingItems.get(1);
        GifDownloadActivity screen = Robolectric.buildActivity(GifDownloadActivity.class).setup().get();
        // The real URL is kept so it can be restored after the failing attempt.
        String found = GifSearchActivity.selectedItem.getDownloadUrl();
        // a download the server doesn't have says so
        GifSearchActivity.selectedItem.setDownloadUrl(found + ".missing");
        ((ViewGroup) screen.findViewById(R.id.gifPreview).getParent()).getChildAt(2).performClick();
        // The failure reaches the user as a toast that carries the HTTP status.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
        GifSearchActivity.selectedItem.setDownloadUrl(found);
        ((ViewGroup) screen.findViewById(R.id.gifPreview).getParent()).getChildAt(2).performClick();
        // Waits until the progress dialog has been replaced by a showing dialog of another kind.
        // That is the AlertDialog whose negative button is pressed below.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(100, screen.progressDialog.getProgress());
        // The finished file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(screen.gifPath));
        assertArrayEquals(Files.readAllBytes(new File(gif("green-dog.gif")).toPath()),
                Files.readAllBytes(new File(screen.gifPath).toPath()));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the button click posted, so the editor start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(GifEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the downloaded path through a static getter rather than an intent
        // extra.
        assertEquals(screen.gifPath, GifEditorActivity.getGifPath());
    }

    @Test
    @Config(shadows = TestMedia.ProbingRetriever.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveStickerIsBurntIntoTheVideo() throws Exception {
        String clip = new File(tmp.getRoot(), "clip.mp4").getPath();
        // A 2 s blue 320x240 H.264 clip with a sine-tone AAC track; yuv420p keeps the pixel format
        // widely decodable.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=320x240:r=10:d=2", "-f", "lavfi", "-i", "sine=d=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", clip);
        TestScreens.pick(clip);
        VideoStickerActivity screen = Robolectric.buildActivity(VideoStickerActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.sticker5).getParent();
        // The live-GIF button is the view that follows sticker5 in the same parent, so it is found
        // by position.
        buttons.getChildAt(buttons.indexOfChild(screen.findViewById(R.id.sticker5)) + 1).performClick();
        GridView live = screen.findViewById(R.id.live_gridview);
        waitFor(() -> live.getAdapter() != null);
        // The live grid lists the same three served GIFs.
        assertEquals(3, live.getAdapter().getCount());
        // The count is taken first so the wait below can detect the newly added sticker.
        int stickers = screen.stickerViews.size();
        // Position 2 in trending order is red-cat.gif, which is why the output frame is searched
        // for red pixels.
        live.performItemClick(null, 2, 2);
        waitFor(() -> screen.stickerViews.size() > stickers);
        screen.findViewById(R.id.ok_button).performClick();
        String ready = screen.getString(R.string.video_ready);
        // The export is finished when the showing AlertDialog's message equals the video_ready
        // string.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ready.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));

        // Takes the frame at 1 s of the 2 s output.
        Bitmap frame = TestMedia.frame(FfmpegCommands.getOutputPath(), 1);
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int red = 0;
        for (int pixel : pixels) {
            // Counts strongly red pixels (red above 200, green and blue below 60). The blue
            // background has none, so more than 600 means the red GIF was burnt in.
            red += Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60 ? 1 : 0;
        }
        assertTrue("red sticker pixels: " + red, red > 600);
    }

    /** The page's script can't run here: the test gives back the link the page would show, one the stand-in serves. */
    @Test
    public void submittedLinkDownloadsTheVideoAndOpensTheEditor() throws Exception {
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // The 1 s clip lands in the served folder, where it is reachable under /media/clip.mp4.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=64x48:r=10:d=1", "-c:v", "mpeg4", clip.getPath());
        VideoDownloadActivity screen = Robolectric.buildActivity(VideoDownloadActivity.class).setup().get();
        ((android.widget.SearchView) screen.findViewById(R.id.url_search_view)).setQuery("https://video.example/v/1", true);
        ShadowWebView page = shadowOf(screen.webView);
        // The screen loads a fixed page with the submitted link appended after "#url=".
        assertEquals("https://en.savefrom.net/#url=https://video.example/v/1", page.getLastLoadedUrl());
        // Waits until the screen has evaluated its script on the page. The test then plays the
        // script's result by calling the callback with a JSON string, hence the surrounding
        // quotes.
        waitFor(() -> page.getLastEvaluatedJavascriptCallback() != null);
        // a link the stand-in doesn't serve: the screen says so and keeps no file
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + server.getBaseUrl().replace("/v1/", "/media/gone.mp4") + "\"");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
        // A failed download leaves no file at the screen's target path.
        assertFalse(new File(screen.videoPath).exists());
        // Swapping the base URL's "/v1/" segment for "/media/clip.mp4" turns it into the served
        // clip's address.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + server.getBaseUrl().replace("/v1/", "/media/clip.mp4") + "\"");
        // A one-element array lets the lambda keep the intent. getNextStartedActivity consumes it,
        // so it must be captured the first time it is non-null.
        Intent[] editor = new Intent[1];
        waitFor(() -> (editor[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(VideoEditorActivity.class.getName(), editor[0].getComponent().getClassName());
        // The downloaded file becomes the editor's source path, which stopServer resets.
        assertEquals(screen.videoPath, FfmpegCommands.getSourcePath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(screen.videoPath));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(screen.videoPath).toPath()));
    }
}
