/*
 * Lets the user pick GIFs from the device's MediaStore images: either one GIF, handed straight to
 * GifEditorActivity, or several, collected and then appended to FfmpegCommands' lists. loadGifs
 * queries the store into the shared cursor, adds the result's folders to MediaLibrary.gifMap and
 * stores the row count that GridAdapter reports. Both the adapter and the item click listener move
 * that same cursor to a position to read a row. Selection state lives in two static lists that
 * outlive the activity until clearSelections empties them. searchFolder narrows the query to one
 * folder picked from gifMap's keys.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tr.com.ea.a.mm.R;

import melterix.util.MediaFile;
import melterix.util.MediaLibrary;

public class GifSelectionActivity extends android.support.v7.app.AppCompatActivity {
    GifSelectionActivity.GridAdapter adapter;
    GridView gridView;
    /**
     * Row count of the current cursor and the item count GridAdapter reports; 0 when the query
     * returned null.
     */
    int imageCount = 0;
    /**
     * Result of the latest loadGifs query. It is replaced on each folder change and closed in
     * onDestroy, and both the adapter and the click listener reposition it.
     */
    Cursor cursor;
    /**
     * Static, so selections persist across activity instances until clearSelections runs; kept in
     * step with selectedPaths, which holds the same GIFs by path.
     */
    static List<MediaFile> selectedItems = new ArrayList<>();
    static List<String> selectedPaths = new ArrayList<>();
    /**
     * Empty means loadGifs applies no folder filter.
     */
    String selectedFolder = "";
    /**
     * -1 leaves no row checked the first time the folder dialog opens.
     */
    int selectedFolderIndex = -1;
    TextView selectedCountView;
    String[] folderNames;
    private ProgressDialog progressDialog;
    /**
     * Read from the MULTI_SELECTION intent extra in onCreate; it decides whether a tap finishes at
     * once or toggles a selection.
     */
    boolean multiSelect = false;
    boolean resultSent = false;

    /**
     * Re-queries the GIFs, newest _id first, optionally limited to one folder, and refreshes the
     * grid. Any exception ends the reload without notice.
     */
    private void loadGifs(String folderName) {
        try {
            ContentResolver cr = this.getContentResolver();
            // The grid and the click listener look these four columns up by name.
            String[] projection = new String[]{"_id", "_data", "width", "height"};
            String selection = "";
            String[] selectionArgs = null;
            if (folderName != null && folderName.length() > 0) {
                // Separators on both sides make the name match a whole path segment. For example,
                // "Fun" matches ".../Fun/a.gif" but not ".../Funny/a.gif". The folder name is
                // passed as an argument.
                selection = "_data like ? and _data like '%.gif' and _size > 0 and width > 0 and height > 0";
                selectionArgs = new String[]{"%" + File.separator + folderName + File.separator + "%"};
            } else {
                // Without a folder, every GIF path with non-zero size, width and height is listed.
                selection = "_data like '%.gif' and _size > 0 and width > 0 and height > 0";
            }
            // The old cursor is closed only after the new one is assigned, so the field always
            // points at an open cursor.
            Cursor previous = this.cursor;
            this.cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "_id DESC");
            if (previous != null) previous.close();
            // Folders found in this result are added to the shared gifMap, whose keys later fill
            // searchFolder's dialog.
            MediaLibrary.addFolders(MediaLibrary.gifMap, this.cursor);
            if (this.cursor == null) {
                this.imageCount = 0;
            } else {
                this.imageCount = this.cursor.getCount();
            }

            // The grid redraws with the new count and rows.
            this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Empties both selection lists together so they stay in step.
     */
    public static void clearSelections() {
        selectedItems.clear();
        selectedPaths.clear();
    }

    /**
     * Finishes with RESULT_OK. In multi mode, each selected GIF is first appended to
     * FfmpegCommands' input lists, in selection order.
     */
    public void onClick(View v) {
        if(this.progressDialog != null) {
            this.progressDialog.show();
        }

        // In single mode the item listener has already set the GIF on GifEditorActivity, so only
        // the result is sent.
        if (this.multiSelect) {
            Iterator<MediaFile> iterator = selectedItems.iterator();

            while (iterator.hasNext()) {
                MediaFile item = iterator.next();
                FfmpegCommands.getGifPaths().add(item.getPath());
                FfmpegCommands.getGifFiles().add(item);
            }
        }

        Intent returnIntent = new Intent();
        this.setResult(RESULT_OK, returnIntent);
        this.progressDialog.dismiss();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gif_selection_activity);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.gridView = (GridView) this.findViewById(R.id.gridview);
        this.adapter = new GifSelectionActivity.GridAdapter(this);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setSmoothScrollbarEnabled(true);
        // The mode must be known before the counter text below is set and before any tap is
        // handled.
        this.multiSelect = this.getIntent().getBooleanExtra("MULTI_SELECTION", false);
        this.selectedCountView = (TextView) toolbar.findViewById(R.id.selected_video_count);
        if (this.multiSelect) {
            // The counter shows selected over 100 in multi mode and over 1 in single mode.
            this.selectedCountView.setText("0/100");
        } else {
            this.selectedCountView.setText("0/1");
        }

        // selectedFolder is still empty here, so the first load lists every GIF.
        this.loadGifs(this.selectedFolder);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tapped cell is marked checked at once; a multi-mode deselect below
                    // reverses this.
                    ImageView check = (ImageView) view.findViewById(R.id.secilmis);
                    ImageView uncheck = (ImageView) view.findViewById(R.id.secilmemis);
                    check.setVisibility(View.VISIBLE);
                    uncheck.setVisibility(View.GONE);

                    // Grid position equals cursor row, since the adapter reports the cursor's
                    // count and binds cell n to row n.
                    GifSelectionActivity.this.cursor.moveToPosition(position);
                    int columnIndex = GifSelectionActivity.this.cursor.getColumnIndexOrThrow("_data");
                    String imgPath = GifSelectionActivity.this.cursor.getString(columnIndex);
                    int widthColumn = GifSelectionActivity.this.cursor.getColumnIndexOrThrow("width");
                    int width = GifSelectionActivity.this.cursor.getInt(widthColumn);
                    int heightColumn = GifSelectionActivity.this.cursor.getColumnIndexOrThrow("height");
                    int height = GifSelectionActivity.this.cursor.getInt(heightColumn);
                    int idColumn = GifSelectionActivity.this.cursor.getColumnIndexOrThrow("_id");
                    int imageId = GifSelectionActivity.this.cursor.getInt(idColumn);
                    // Single mode stores the path and a MediaFile with a MINI_KIND thumbnail on
                    // GifEditorActivity, then onClick finishes the activity.
                    if (!GifSelectionActivity.this.multiSelect) {
                        GifEditorActivity.setGifPath(imgPath);
                        MediaFile item = new MediaFile(imgPath, width, height);
                        item.setThumbnail(MediaStore.Images.Thumbnails.getThumbnail(GifSelectionActivity.this.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null));
                        GifEditorActivity.setGifFile(item);
                        GifSelectionActivity.this.selectedCountView.setText("1/1");
                        GifSelectionActivity.this.onClick(view);
                    } else {
                        MediaFile item;
                        // Multi mode toggles: a second tap on the same path deselects it.
                        if (GifSelectionActivity.selectedPaths.contains(imgPath)) {
                            GifSelectionActivity.selectedPaths.remove(imgPath);
                            // Removal from selectedItems needs a MediaFile equal to the one added,
                            // built here from the path with zero width and height.
                            item = new MediaFile(imgPath, 0, 0);
                            GifSelectionActivity.selectedItems.remove(item);
                            check.setVisibility(View.GONE);
                            uncheck.setVisibility(View.VISIBLE);
                        } else {
                            GifSelectionActivity.selectedPaths.add(imgPath);
                            item = new MediaFile(imgPath, width, height);
                            item.setThumbnail(MediaStore.Images.Thumbnails.getThumbnail(GifSelectionActivity.this.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null));
                            GifSelectionActivity.selectedItems.add(item);
                            check.setVisibility(View.VISIBLE);
                            uncheck.setVisibility(View.GONE);
                        }

                        // The count comes from selectedPaths. For example, taps on three different
                        // GIFs and then a repeat tap on one of them show 2/100.
                        GifSelectionActivity.this.selectedCountView.setText(GifSelectionActivity.selectedPaths.size() + "/100");
                    }
                } catch (Exception e) {
                    // A failing tap is logged and otherwise ignored.
                    Log.e("error", e.getMessage());
                }

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing_image));
        // The dialog is indeterminate and not cancellable; onClick shows it while the result is
        // handed back.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        try {
            // Analytics failures are ignored so they cannot stop the screen from opening.
            Answers.getInstance().logCustom(new CustomEvent("MenuActivity").putCustomAttribute("Page", "GifSelection"));
        } catch (Exception e) {
            ;
        }
    }

    @Override
    public void onDestroy() {
        // Closes the last query's cursor; loadGifs closed the earlier ones.
        if (this.cursor != null) {
            this.cursor.close();
        }

        super.onDestroy();
    }

    /**
     * Shows gifMap's folder names in a single-choice dialog. A pick reloads the grid for that
     * folder and is remembered so it appears checked next time.
     */
    public void searchFolder(View v) {
        Set<String> keys = MediaLibrary.gifMap.keySet();
        // The snapshot is stored in the field, so the click callback indexes the same array the
        // dialog shows even if gifMap gains folders in the meantime.
        this.folderNames = keys.toArray(new String[keys.size()]);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Select Gif Folder");
        builder.setSingleChoiceItems(this.folderNames, this.selectedFolderIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GifSelectionActivity.this.selectedFolderIndex = which;
                GifSelectionActivity.this.selectedFolder = GifSelectionActivity.this.folderNames[GifSelectionActivity.this.selectedFolderIndex];
                GifSelectionActivity.this.loadGifs(GifSelectionActivity.this.selectedFolder);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Binds grid cell n to cursor row n, loads the GIF file with Picasso and sets the check icons
     * from selectedPaths.
     */
    public class GridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public GridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return GifSelectionActivity.this.imageCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Cells are recycled and keep their previous icons, so both icons are set again on
            // every bind below.
            if (convertView == null) {
                v = this.inflater.inflate(R.layout.gif_selection_grid_item, parent, false);
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.picture);
            ImageView check = (ImageView) v.findViewById(R.id.secilmis);
            ImageView uncheck = (ImageView) v.findViewById(R.id.secilmemis);
            if (imageView != null) {
                try {
                    GifSelectionActivity.this.cursor.moveToPosition(position);
                    int columnIndex = GifSelectionActivity.this.cursor.getColumnIndexOrThrow("_data");
                    String imgPath = GifSelectionActivity.this.cursor.getString(columnIndex);
                    // The image is resized to 400 pixels wide; a height of 0 keeps the aspect
                    // ratio.
                    Picasso.with(GifSelectionActivity.this).load("file:" + imgPath).resize(400, 0).into(imageView);
                    // A bound cell shows whether its GIF is among the selected ones.
                    boolean selected = GifSelectionActivity.selectedPaths.contains(imgPath);
                    uncheck.setVisibility(selected ? View.GONE : View.VISIBLE);
                    check.setVisibility(selected ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    // On any error the cell is left as it was.
                    ;
                }
            }

            return v;
        }
    }
}
