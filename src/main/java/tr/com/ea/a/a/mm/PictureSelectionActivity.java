/*
 * Shows a grid of device images queried from MediaStore and returns the chosen file path or paths
 * to the caller through static fields. In single mode (MULTI_SELECTION false), a tap stores the
 * path in selectedPicture and finishes with RESULT_OK. In multi mode, taps toggle paths in
 * selectedPictures and update an n/100 counter until the caller finishes the activity. The adapter
 * and the click listener share one Cursor, which loadPictures replaces together with pictureCount
 * when the folder filter changes. searchFolder offers the keys of MediaLibrary.imageMap as folder
 * filters. openOtherApps lets another app pick images, and its result feeds the same static
 * fields.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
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

import melterix.util.FileUtil;
import melterix.util.MediaHelper;
import melterix.util.MediaLibrary;

public class PictureSelectionActivity extends android.support.v7.app.AppCompatActivity {
    GridView gridView;
    PictureAdapter adapter;
    Cursor cursor;
    Toolbar toolbar;
    TextView selectedCountView;
    /**
     * Mirrors the current cursor's row count and is what the adapter reports as its size.
     */
    int pictureCount = 0;
    /**
     * Static so that the caller can read it through getSelectedPicture after this activity has
     * finished. Unlike selectedPictures, it is not cleared in onCreate.
     */
    static String selectedPicture;
    /**
     * Cleared on every launch, and filled either by grid taps in multi mode or by
     * onPicturesChosen.
     */
    static List<String> selectedPictures = new ArrayList<String>();
    private ProgressDialog progressDialog;
    boolean multiSelection = false;
    boolean updateMode = false;
    /**
     * An empty string means no folder filter, so all images are listed.
     */
    String selectedFolder = "";
    String[] folderNames;
    /**
     * -1 leaves no item checked the first time the folder dialog opens.
     */
    int selectedFolderIndex = -1;

    public static List<String> getSelectedPictures() {
        return selectedPictures;
    }

    public static String getSelectedPicture() {
        return selectedPicture;
    }

    public class PictureAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public PictureAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return pictureCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Moves the shared cursor to row i and reads the file path from the DATA column. Picasso
         * then loads it with a width of 400 and a height of 0, which keeps the aspect ratio. Each
         * bind resets the markers to the secilmemis state, so a recycled cell does not keep the
         * previous row's marker.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            View thisView = view;
            if(view == null) {
                thisView = inflater.inflate(R.layout.picture_selection_grid_item, viewGroup, false);
            }
            ImageView image = (ImageView)thisView.findViewById(R.id.picture);
            ImageView clicked = (ImageView)thisView.findViewById(R.id.secilmis);
            ImageView notClicked = (ImageView)thisView.findViewById(R.id.secilmemis);
            if(image != null) {
                try {
                    cursor.moveToPosition(i);
                    int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String path = cursor.getString(idx);
                    Picasso.with(PictureSelectionActivity.this).load("file:"+path).resize(400,0).into(image);
                    notClicked.setVisibility(View.VISIBLE);
                    clicked.setVisibility(View.GONE);
                }catch(Exception e) { }
            }
            return thisView;
        }
    }

    /**
     * Shows only jpg, png and jpeg files with a non-zero size, newest ID first. When a folder is
     * given, an extra LIKE clause matches paths that contain that folder as a directory; for
     * example, "Camera" becomes the pattern "%/Camera/%". The old cursor is closed only after the
     * new query has returned. Any exception is ignored, which leaves the previous cursor and count
     * in place.
     */
    public void loadPictures(String folder) {
        try {
            ContentResolver cr = getContentResolver();
            String[] projection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA
            };
            String sel;
            String[] selArgs = null;
            if(folder == null || folder.length() == 0) {
                sel = "(" + MediaStore.Images.Media.DATA
                        + " like '%.jpg' or "
                        + MediaStore.Images.Media.DATA
                        + " like '%.png' or "
                        + MediaStore.Images.Media.DATA
                        + " like '%.jpeg')  and " + MediaStore.Images.Media.SIZE +" > 0 ";
            }else {
                // folder name is passed as an argument so quotes in it cannot break the query
                sel = MediaStore.Images.Media.DATA
                        + " like ? and (" + MediaStore.Images.Media.DATA
                        + " like '%.jpg' or "
                        + MediaStore.Images.Media.DATA
                        + " like '%.png' or "
                        + MediaStore.Images.Media.DATA
                        + " like '%.jpeg')  and " + MediaStore.Images.Media.SIZE +" > 0 ";
                selArgs = new String[]{"%" + File.separator + folder + File.separator + "%"};
            }
            Cursor previous = cursor;
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, //Which columns to return
                    sel,
                    selArgs,    // Selection args
                    MediaStore.Images.Media._ID + " DESC"   // Ordering
            );
            if (previous != null) previous.close();
            // Passes the new cursor to MediaLibrary.addFolders together with imageMap, the map
            // whose keys searchFolder later offers as folder choices.
            MediaLibrary.addFolders(MediaLibrary.imageMap, cursor);
            // A null cursor from the query is treated as an empty result.
            if(cursor == null) {
                pictureCount = 0;
            }else {
                pictureCount = cursor.getCount();
            }
            adapter.notifyDataSetChanged();
        }catch(Exception e) {}
    }

    /**
     * Uses only the first returned URI, converts it to a file path, and finishes through onClick.
     */
    public void onPictureChosen(final Intent resultIntent) {
        List<Uri> uris = MediaHelper.getSelectedUris(resultIntent);
        String path =  FileUtil.getPath(this, uris.get(0));
        selectedPicture = path;
        onClick(null);
    }

    /**
     * Adds every returned path to selectedPictures, after any paths already selected by tapping
     * the grid.
     */
    public void onPicturesChosen(final Intent resultIntent) {
        List<Uri> uris = MediaHelper.getSelectedUris(resultIntent);
        Iterator<Uri> uriIterator = uris.iterator();
        while (uriIterator.hasNext()) {
            Uri uri = uriIterator.next();
            String path =  FileUtil.getPath(this, uri);
            selectedPictures.add(path);
        }
        onClick(null);
    }

    /**
     * Request code 0 is the single-selection pick and 4 the multi-selection pick, both started by
     * openOtherApps. Results other than RESULT_OK are dropped, and any exception is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) { // filechooser
        try {
            super.onActivityResult(requestCode, resultCode, resultIntent);
            if(resultCode != RESULT_OK) {
                return;
            }

            switch (requestCode) {
                case 0:
                    onPictureChosen(resultIntent);
                    break;
                case 4:
                    onPicturesChosen(resultIntent);
                    break;
            }
        }catch(Exception e) {}
    }

    /**
     * The result intent carries no extras; callers read the static fields instead. The progress
     * dialog is shown and dismissed within this same call.
     */
    public void onClick(View view) {
        if(progressDialog != null) progressDialog.show();
        setResult(RESULT_OK, new Intent());
        if(progressDialog != null) progressDialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_selection_activity);
        // Both flags come from the launching intent and default to false.
        multiSelection = getIntent().getBooleanExtra("MULTI_SELECTION", false);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        this.selectedCountView = (TextView)toolbar.findViewById(R.id.selected_video_count);
        // The counter's denominator shows the mode: 1 in single mode, 100 in multi mode.
        this.selectedCountView.setText(multiSelection?"0/100":"0/1");
        selectedPictures.clear();
        updateMode = getIntent().getBooleanExtra("UPDATE_MODE", false);
        // VideoSelectionActivity's selected paths are cleared as well each time this screen opens.
        VideoSelectionActivity.selectedPaths.clear();
        gridView = (GridView)findViewById(R.id.gridview);
        adapter = new PictureAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setSmoothScrollbarEnabled(true);
        // The first load uses the empty folder, so all images are listed.
        loadPictures(selectedFolder);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the path of the tapped row from the same cursor the adapter uses.
                cursor.moveToPosition(position);
                int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                final String path = cursor.getString(dataColumnIndex);
                // A single tap selects the image and finishes right away.
                if(multiSelection == false) {
                    selectedPicture = path;
                    ImageView clicked = (ImageView)view.findViewById(R.id.secilmis);
                    clicked.setVisibility(View.VISIBLE);
                    selectedCountView.setText("1/1");
                    onClick(view);
                }else {
                    // In multi mode a tap toggles the path: tapping a selected path removes it and
                    // swaps the markers back. The counter then shows the new total.
                    if (selectedPictures.contains(path)) {
                        selectedPictures.remove(path);
                        ImageView notClicked = (ImageView) view.findViewById(R.id.secilmemis);
                        ImageView clicked = (ImageView) view.findViewById(R.id.secilmis);
                        clicked.setVisibility(View.GONE);
                        notClicked.setVisibility(View.VISIBLE);
                    }else {
                        selectedPictures.add(path);
                        ImageView notClicked = (ImageView) view.findViewById(R.id.secilmemis);
                        ImageView clicked = (ImageView) view.findViewById(R.id.secilmis);
                        clicked.setVisibility(View.VISIBLE);
                        notClicked.setVisibility(View.GONE);
                    }
                    selectedCountView.setText(selectedPictures.size()+"/100");
                }
            }
        });
        // The dialog is created last, so onClick checks it for null in case a pick finishes before
        // this point.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing_image));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        try {
            Answers.getInstance().logCustom(new CustomEvent("MenuActivity").putCustomAttribute("Page", "PictureSelection"));
        }catch(Exception e) {}
    }

    @Override
    public void onDestroy() {
        // Closes the cursor that the grid has been reading.
        if(cursor != null) cursor.close();
        super.onDestroy();
    }

    /**
     * Asks any app that handles image content to pick images. Multiple picks are allowed only in
     * multi mode, and the request code tells onActivityResult which handler to use.
     */
    public void openOtherApps(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelection);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.select_picture));
        startActivityForResult(chooser, multiSelection ? 4 : 0);
    }

    /**
     * Folder names are the imageMap keys at the time of this call. The checked item is the index
     * chosen last time, taken against this call's key order. Choosing a folder stores its index
     * and name, reloads the grid filtered to it, and closes the dialog.
     */
    public void searchFolder(View view) {
        Set<String> keys = MediaLibrary.imageMap.keySet();
        folderNames = keys.toArray(new String[keys.size()]);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Select Picture Folder");
        builder.setSingleChoiceItems(folderNames, this.selectedFolderIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedFolderIndex = i;
                selectedFolder = folderNames[selectedFolderIndex];
                loadPictures(selectedFolder);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
