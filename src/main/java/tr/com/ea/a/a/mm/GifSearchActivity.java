/*
 * Searches and browses GIFs through the Giphy API, shows their still images in a grid, and opens
 * GifDownloadActivity for a tapped item. Results live in static lists shared by every instance.
 * trendingItems is filled once, searchItems is refilled for each query, and showingSearchResults
 * picks which one getDisplayedItems, the adapter and the click handler read. Network work runs on
 * a SearchThread, whose handler refreshes the grid and dismisses the progress dialog on the main
 * thread. The chosen item reaches the next screen through the static selectedItem.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.com.ea.a.mm.R;

import melterix.util.GiphyKeys;
import melterix.util.MediaInfo;

public class GifSearchActivity extends android.support.v7.app.AppCompatActivity {
    GridView gridView;
    GifGridAdapter gridAdapter;
    /**
     * Static hand-off to GifDownloadActivity, set just before that activity starts.
     */
    public static MediaInfo selectedItem;
    private ProgressDialog progressDialog;
    public static List<MediaInfo> trendingItems = new ArrayList<>();
    public static List<MediaInfo> searchItems = new ArrayList<>();
    /**
     * Holds the last submitted text; the search branch of SearchThread reads this value.
     */
    public static String searchQuery = "";

    /**
     * True only after a non-trending search returned at least one item; false makes the grid show
     * trendingItems.
     */
    public static boolean showingSearchResults = false;

    /**
     * Fetches one page of search results and appends them to searchItems; offset 0 clears the list
     * first. Each entry takes its still URL from fixed_height_small_still, its preview URL and
     * size from fixed_height_downsampled, and its download URL from original. Any failure, such as
     * a network error or a missing key, is swallowed and leaves whatever items were added before
     * it.
     */
    public static void searchGifs(String query, int offset, int limit) {
        if (offset == 0) {
            searchItems.clear();
        }

        try {
            // The giphy.url system property can replace the base URL. The query is trimmed and
            // URL-encoded as UTF-8, so " cat dog " is sent as cat+dog.
            String url = System.getProperty("giphy.url", "https://api.giphy.com/v1/") + "gifs/search?api_key="+ GiphyKeys.randomApiKey() +"&limit=" + limit + "&offset=" + offset +
                    "&q=" + URLEncoder.encode(query.trim(), "UTF-8");

            String text = new TextDownloader().fetch(url);

            JSONArray array = new JSONObject(text).getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                MediaInfo item = new MediaInfo();

                JSONObject itemImages = array.getJSONObject(i).getJSONObject("images");

                JSONObject fixedHeightSmall = itemImages.getJSONObject("fixed_height_small_still");

                item.setStillUrl(fixedHeightSmall.getString("url"));

                JSONObject fixedHeight = itemImages.getJSONObject("fixed_height_downsampled");
                item.setPreviewUrl(fixedHeight.getString("url"));
                // Width and height arrive as strings; a non-numeric value throws and ends the loop
                // at that item.
                item.setWidth(Integer.valueOf(fixedHeight.getString("width")));
                item.setHeight(Integer.valueOf(fixedHeight.getString("height")));

                JSONObject original = itemImages.getJSONObject("original");
                item.setDownloadUrl(original.getString("url"));

                searchItems.add(item);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads trending GIFs into the static list and parses them the same way as searchGifs. If the
     * list already has items the method returns at once, so later screens reuse the first load.
     */
    public static void loadTrending(int limit) {
        if (trendingItems.size() > 0) {
            return;
        }

        trendingItems.clear();

        try {
            String url = System.getProperty("giphy.url", "https://api.giphy.com/v1/") + "gifs/trending?api_key="+ GiphyKeys.randomApiKey() +"&limit=" + limit;

            String text = new TextDownloader().fetch(url);

            JSONArray array = new JSONObject(text).getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                MediaInfo item = new MediaInfo();

                JSONObject itemImages = array.getJSONObject(i).getJSONObject("images");

                JSONObject fixedHeightSmall = itemImages.getJSONObject("fixed_height_small_still");

                item.setStillUrl(fixedHeightSmall.getString("url"));

                JSONObject fixedHeight = itemImages.getJSONObject("fixed_height_downsampled");
                item.setPreviewUrl(fixedHeight.getString("url"));
                item.setWidth(Integer.valueOf(fixedHeight.getString("width")));
                item.setHeight(Integer.valueOf(fixedHeight.getString("height")));

                JSONObject original = itemImages.getJSONObject("original");
                item.setDownloadUrl(original.getString("url"));

                trendingItems.add(item);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled, then starts a trending load; the
     * thread's handler dismisses the dialog when the load ends.
     */
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gif_search_activity);

        // Bind the views
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gridView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new GifGridAdapter(this);
        gridView.setAdapter(gridAdapter);
        gridView.setSmoothScrollbarEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.searching));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Trending mode asks for 210 items; the empty query and the zero offset play no part in
        // it.
        new SearchThread("", 0, 210, true).start();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // position indexes the list currently shown, the same list the adapter counts; an
                // index out of range or any other error is ignored.
                try {
                    selectedItem = getDisplayedItems().get(position);
                    startActivity(new Intent(GifSearchActivity.this, GifDownloadActivity.class));
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gif_search, menu);

        final SearchView searchView = (SearchView) findViewById(R.id.gif_search_view);

        // Closing the search toggles the keyboard and sends the grid back to trending; setting the
        // adapter again rebuilds the grid.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                ((InputMethodManager) GifSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                showingSearchResults = false;
                gridAdapter.notifyDataSetChanged();
                gridView.setAdapter(gridAdapter);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchQuery = s;

                // Blank or whitespace-only text starts no search, though searchQuery has already
                // been updated.
                if (s.trim().length() > 0) {
                    searchView.clearFocus();

                    if (progressDialog != null) {
                        progressDialog.show();
                    }

                    // The grid shows the trending list while the search refills its own.
                    showingSearchResults = false;
                    gridAdapter.notifyDataSetChanged();
                    new SearchThread(s, 0, 210, false).start();
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The count comes from getDisplayedItems, so flipping showingSearchResults and notifying swaps
     * the whole grid. Each cell loads its item's still URL with Picasso; reused cells keep their
     * inflated layout.
     */
    public class GifGridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public GifGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return getDisplayedItems().size();
        }

        /**
         * Returns null; callers get items from getDisplayedItems by position instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.gif_search_grid_item, parent, false);
                convertView.setTag(R.id.picture, convertView
                        .findViewById(R.id.picture));
            }
            ImageView picture = (ImageView) convertView
                    .findViewById(R.id.picture);
            if (picture != null) {
                // Load errors are ignored so one bad item cannot break the grid.
                try {
                    Picasso
                            .with(GifSearchActivity.this).load(getDisplayedItems().get(position).getStillUrl())
                            .into(picture);
                } catch (Exception ex) {

                }
            }

            return convertView;
        }
    }

    /**
     * Runs one fetch off the main thread, then signals its handler.
     */
    private class SearchThread extends Thread {
        String query;
        int offset;
        boolean trendingMode = false;
        int limit;

        public SearchThread(String query, int offset, int limit, boolean trendingMode) {
            this.query = query;
            this.offset = offset;
            this.limit = limit;
            this.trendingMode = trendingMode;
        }

        @Override
        public void run() {
            // Both branches ask for 210 items; the search starts at offset 0 with the static
            // searchQuery.
            if (trendingMode) {
                loadTrending(210);
            } else {
                searchGifs(searchQuery, 0, 210);
            }

            // The empty message is only a signal; the handler reads the static lists directly.
            handler.sendEmptyMessage(0);
        }

        /**
         * Created by the field initializer, so it belongs to the thread that builds the
         * SearchThread. Both places that build one are UI callbacks, so handleMessage runs on the
         * main thread, where views may be changed.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // An empty search result keeps the grid on the trending items.
                    showingSearchResults = !trendingMode && searchItems.size() > 0;

                    gridAdapter.notifyDataSetChanged();
                    gridView.setAdapter(gridAdapter);

                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
            }
        };
    }

    /**
     * The adapter and the click handler both read through this method, so grid positions and
     * clicked items always come from the same list.
     */
    public static List<MediaInfo> getDisplayedItems() {
        return showingSearchResults ? searchItems : trendingItems;
    }
}
