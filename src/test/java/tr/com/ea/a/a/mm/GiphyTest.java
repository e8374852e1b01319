package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import giphy.GiphyServer;

/** The GIF server stand-in on a free local port, over a folder of GIFs made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class GiphyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GiphyServer server;

    @Before
    public void startServer() throws Exception {
        gif("blue-cat.gif", "blue", "32x24");
        gif("green-dog.gif", "green", "48x36");
        gif("red-cat.gif", "red", "40x30");
        server = new GiphyServer(tmp.getRoot(), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void gif(String name, String colour, String size) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "color=c=" + colour + ":s=" + size + ":r=5:d=0.6", new File(tmp.getRoot(), name).getPath())
                .redirectErrorStream(true).start();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
    }

    private JSONArray fetch(String path) throws Exception {
        return new JSONObject(new TextDownloader().fetch(server.getBaseUrl() + path)).getJSONArray("data");
    }

    private static String names(JSONArray data) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            String url = data.getJSONObject(i).getJSONObject("images").getJSONObject("original").getString("url");
            names.append(url.substring(url.lastIndexOf('/') + 1)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void trendingListsTheFolderAndServesItsFiles() throws Exception {
        JSONArray data = fetch("gifs/trending?api_key=k&limit=210");
        assertEquals("blue-cat.gif green-dog.gif red-cat.gif", names(data));
        JSONObject images = data.getJSONObject(1).getJSONObject("images");
        assertEquals("48", images.getJSONObject("fixed_height_downsampled").getString("width"));
        assertEquals("36", images.getJSONObject("fixed_height_downsampled").getString("height"));
        try (InputStream in = new URL(images.getJSONObject("original_still").getString("url")).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "green-dog.gif").toPath()), in.readAllBytes());
        }
        assertEquals("green-dog.gif red-cat.gif", names(fetch("stickers/trending?api_key=k&limit=2&offset=1")));
    }

    @Test
    public void searchNarrowsToMatchingNamesAndPages() throws Exception {
        assertEquals("blue-cat.gif red-cat.gif", names(fetch("gifs/search?api_key=k&limit=210&offset=0&q=cat")));
        assertEquals("red-cat.gif", names(fetch("gifs/search?api_key=k&limit=1&offset=1&q=Cat")));
        assertEquals("", names(fetch("gifs/search?api_key=k&limit=210&offset=0&q=cat+dog")));
    }
}
