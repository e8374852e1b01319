/*
 * Shows the device's videos from MediaStore in a grid, optionally narrowed to one folder, and lets
 * the user pick one video or toggle many, either from the grid or through an external picker. The
 * query cursor and videoCount are shared: loadVideos replaces them, and the adapter and the item
 * click listener both read rows from the same cursor by position. Choices are not returned in the
 * result intent. They are written into FfmpegCommands state, after which onClick finishes with
 * RESULT_OK. Multi-mode grid picks collect in the static selectedPaths list until onClick adds
 * them, while external picks arrive in onActivityResult under the request codes sent by
 * openOtherApps.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tr.com.ea.a.mm.R;

import melterix.util.FileUtil;
import melterix.util.MediaHelper;
import melterix.util.MediaLibrary;
import melterix.util.TimeUtils;
import melterix.util.VideoInfo;

public class VideoSelectionActivity extends AppCompatActivity {

    VideoGridAdapter gridAdapter;
    GridView gridView;
    /**
     * Current query result; loadVideos replaces it and onDestroy closes it.
     */
    Cursor cursor;
    /**
     * Row count of the cursor and the adapter's item count; it is 0 when the query returns null or
     * throws.
     */
    int videoCount;
    boolean multiSelection= false;
    /**
     * -1 leaves no folder checked the first time the folder dialog opens.
     */
    int selectedFolderIndex= -1;
    /**
     * With length zero, loadVideos runs without a folder filter, so the first load lists every
     * matching video.
     */
    String selectedFolder= "";
    String[] folderNames;
    /**
     * Static, so it outlives a single screen; onCreate clears it each time the screen is created.
     */
    static List<String> selectedPaths= new ArrayList<>();
    private ProgressDialog progressDialog;
    TextView selectedCountText;
    boolean updateMode= false; // keeps the already selected videos
    Picasso thumbnailLoader;
    Toolbar toolbar;

    /**
     * Every request is accepted, so this Picasso instance builds all its images here: a micro
     * thumbnail made from the file path in the request URI, reported as loaded from disk. The
     * network policy is not used.
     */
    public class VideoThumbnailHandler extends RequestHandler{

        @Override
        public boolean canHandleRequest(Request data) {
            return true;
        }

        @Override
        public RequestHandler.Result load(Request data, int networkPolicy) {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            return new RequestHandler.Result(thumbnail,Picasso.LoadedFrom.DISK);
        }
    }

    public void loadVideos(String filterText){
        try{
            ContentResolver contentResolver= getContentResolver();
            Uri videoUri= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
            };

            String selection= "";
            String[] selectionArgs= null;
            if(filterText!= null && filterText.length()>0){
                // the folder name is passed as an argument so quotes in it cannot break the query
                selection="_data like ? and "+
                        "(_data like '%.mp4' or _data like '%.3gp' or _data like '%.mkv' or _data like '%.flv' " +
                        "or _data like '%.avi' or _data like '%.webm')" +
                        " and duration > 999 and _size > 0 and width > 0 and height > 0";
                // The folder name is wrapped in separators so it matches a whole path segment,
                // e.g. Camera gives %/Camera/%, which matches /sdcard/DCIM/Camera/a.mp4 but not a
                // folder named CameraOld.
                selectionArgs= new String[]{"%"+ File.separator+filterText+File.separator+"%"};
            }else{
                // Both branches keep the same extension list and the same limits: a duration over
                // 999 ms, so clips under one second are left out, and a size, width and height
                // above zero.
                selection="(_data like '%.mp4' or _data like '%.3gp' or _data like '%.mkv' or _data like '%.flv' " +
                        "or _data like '%.avi' or _data like '%.webm')" +
                        " and duration > 999 and _size > 0 and width > 0 and height > 0";
            }
            // The old cursor is closed only after the new one is in the field, so the adapter is
            // not left reading a closed cursor.
            Cursor previous= cursor;
            // Rows come back in descending _id order.
            cursor= contentResolver.query(videoUri, projection, selection , selectionArgs, MediaStore.Video.Thumbnails._ID+" DESC");
            if (previous != null) previous.close();
            // videoMap is given the new cursor here; its keys are the choices that searchFolder
            // offers.
            MediaLibrary.addFolders(MediaLibrary.videoMap, cursor);

            if (cursor == null) {
                videoCount= 0;
            } else {
                videoCount= cursor.getCount();
            }
            // Makes the grid re-read videoCount and redraw its cells from the new cursor.
            gridAdapter.notifyDataSetChanged();
        }catch(Exception e){
            // a failed query shows an empty grid
            videoCount= 0;
            gridAdapter.notifyDataSetChanged();
        }
    }

    public void handleSingleResult(Intent result){
        List<Uri> list= MediaHelper.getSelectedUris(result);
        // Only the first returned URI is used; an empty list throws here and onActivityResult
        // swallows the exception, leaving the screen open.
        String path= FileUtil.getPath(this, list.get(0));
        FfmpegCommands.setSourcePath(path);
        // onClick ignores its view, so null is passed; in single mode onClick only finishes with
        // RESULT_OK.
        onClick(null);
    }

    public void handleMultiResult(Intent result){
        List<Uri> list= MediaHelper.getSelectedUris(result);
        for(Uri uri: list){
            String path= FileUtil.getPath(this, uri);
            VideoInfo info= new VideoInfo(path);
            // Entries that VideoInfo does not report as video are dropped without notice.
            if(info.isVideo()){
                FfmpegCommands.addVideoInfo(info);
            }
        }
        // In multi mode onClick also adds the grid picks, so grid and picker selections end up
        // together.
        onClick(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                // 9 and 2 are the request codes that openOtherApps passes for multi and single
                // picking.
                if(requestCode== 9){
                    handleMultiResult(data);
                }else if(requestCode== 2){
                    handleSingleResult(data);
                }
            }
        }catch(Exception e){
        }
    }

    public void onClick(View v){
        // The dialog is shown and dismissed around work that all runs on this thread before
        // finish.
        progressDialog.show();
        if(multiSelection){
            for(String path: selectedPaths) {
                FfmpegCommands.addPath(path);
            }
        }
        // The intent carries no data; the choice is in FfmpegCommands state.
        setResult(RESULT_OK, new Intent());
        progressDialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_selection_activity);

        thumbnailLoader= new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new VideoThumbnailHandler())
                .build();

        multiSelection= getIntent().getBooleanExtra("MULTI_SELECTION",false);
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        selectedCountText= (TextView) toolbar.findViewById(R.id.selected_video_count);
        // The counter shows the number picked out of a limit: 100 in multi mode, 1 in single mode.
        if(multiSelection){
            selectedCountText.setText("0/100");
        }else{
            selectedCountText.setText("0/1");
        }

        updateMode= getIntent().getBooleanExtra("UPDATE_MODE",false);

        // Clears picks left from an earlier visit. FfmpegCommands paths are kept only in update
        // mode, so videos chosen before stay and new ones are added to them.
        selectedPaths.clear();
        if(!updateMode)FfmpegCommands.clearPaths();

        gridView = (GridView)findViewById(R.id.gridview);
        // The adapter must exist before loadVideos runs, because loadVideos calls
        // notifyDataSetChanged on it even in its catch block.
        gridAdapter = new VideoGridAdapter(this);
        gridView.setAdapter(gridAdapter);
        gridView.setSmoothScrollbarEnabled(true);
        loadVideos(selectedFolder);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The shared cursor is moved to the clicked row to read its file path.
                cursor.moveToPosition(position); int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                String path= cursor.getString(columnIndex);
                // Single mode stores the path as the source and finishes at once.
                if(!multiSelection){
                    FfmpegCommands.setSourcePath(path);
                    ImageView check= (ImageView) v.findViewById(R.id.secilmis);
                    check.setVisibility(View.VISIBLE);
                    selectedCountText.setText("1/1");
                    onClick(v);
                }else {
                    // Multi mode toggles the path and flips the marks on the clicked cell only;
                    // other cells take their marks from selectedPaths when getView redraws them.
                    if (selectedPaths.contains(path)) {
                        selectedPaths.remove(path);
                        ImageView check = (ImageView) v.findViewById(R.id.secilmis);
                        ImageView uncheck = (ImageView) v.findViewById(R.id.secilmemis);
                        check.setVisibility(View.GONE);
                        uncheck.setVisibility(View.VISIBLE);
                    } else {
                        selectedPaths.add(path);
                        ImageView check = (ImageView) v.findViewById(R.id.secilmis);
                        ImageView uncheck = (ImageView) v.findViewById(R.id.secilmemis);
                        check.setVisibility(View.VISIBLE);
                        uncheck.setVisibility(View.GONE);

                    }
                    selectedCountText.setText("" + selectedPaths.size()+"/100");
                }
            }
        });

        // Built in onCreate, so it exists before onClick can run from a grid click or a picker
        // result.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing_image));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);


        try {
            //Crashlytics
            Answers.getInstance().logCustom(new CustomEvent("MenuActivity").putCustomAttribute("Page", "VideoSelection"));
        } catch (Exception e) { }
    }

    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        // This Picasso instance was built here with its own handler, so it is shut down along with
        // the screen.
        thumbnailLoader.shutdown();
        super.onDestroy();
    }

    public class VideoGridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public VideoGridAdapter(Context ctx) {
            inflater=LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // Tied to videoCount rather than to the cursor, so loadVideos has to update both
            // before notifying.
            return videoCount;
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from the cursor, so no item object is offered.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and every field below is set again so old content does
            // not show.
            if (convertView == null) {
                convertView =inflater.inflate(R.layout.video_selection_grid_item,parent,false);
            }

            ImageView picture= (ImageView) convertView.findViewById(R.id.picture);
            TextView textView= (TextView) convertView.findViewById(R.id.secondTextView);
            ImageView check= (ImageView) convertView.findViewById(R.id.secilmis);
            ImageView uncheck= (ImageView) convertView.findViewById(R.id.secilmemis);
            if (picture != null) {
                try {
                    cursor.moveToPosition(position);
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    String path= cursor.getString(columnIndex);
                    // The path goes to VideoThumbnailHandler, which makes the thumbnail from it.
                    thumbnailLoader.load(path).into(picture);
                    int duration= cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    // Duration is in milliseconds, e.g. 125000 becomes 125 seconds before
                    // formatting.
                    textView.setText(TimeUtils.formatHms(duration/1000));
                    // Marks come from selectedPaths, so recycled cells show the right state after
                    // scrolling.
                    boolean selected = selectedPaths.contains(path);
                    uncheck.setVisibility(selected ? View.GONE : View.VISIBLE);
                    check.setVisibility(selected ? View.VISIBLE : View.GONE);
                }catch(Exception ex){}
            }
            return convertView;
        }

    }

    public void openOtherApps(View v){
        if(multiSelection){
            // These codes come back in onActivityResult to choose the handler.
            MediaHelper.pickVideos(this, 9);
        }else{
            MediaHelper.pickVideo(this, 2);
        }
    }
    public void searchFolder(View v){
        Set<String> keys= MediaLibrary.videoMap.keySet();
        // Folder names are copied into an array in the set's iteration order, and
        // selectedFolderIndex indexes this array.
        folderNames= new String[keys.size()];
        folderNames= keys.toArray(folderNames);
        AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Select Video Folder");
        dialogBuilder.setSingleChoiceItems(folderNames, selectedFolderIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is kept so the dialog opens with this folder checked next time, and
                // the grid is reloaded with only this folder's videos.
                selectedFolderIndex= which;
                selectedFolder= folderNames[selectedFolderIndex];

                loadVideos(selectedFolder);
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

}
