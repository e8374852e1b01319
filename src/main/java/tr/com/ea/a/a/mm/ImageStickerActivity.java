/*
 * Lets the user lay image and text stickers over the session's original bitmap and then flatten
 * them into a new image. Tapping a folder button sets currentFolder, and loadStickers fills the
 * grid from the asset files in that folder. Tapping a grid cell decodes that asset into a
 * StickerView, and addSticker puts it in both the container and the stickers list. Text stickers
 * arrive through onBitmap from WriteTextDialog. The OK button runs saveStickers, which draws the
 * stickers onto the original in list order, stores the result in ImageSession and opens
 * ImageEditorActivity. selectedSticker is the single sticker currently in edit mode.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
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
import android.widget.RelativeLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import tr.com.ea.a.mm.R;

import melterix.filter.BitmapRotator;
import melterix.util.BitmapUtils;
import melterix.util.ImageSession;
import melterix.util.StickerInfo;
import melterix.util.StickerView;
import melterix.util.WriteTextDialog;

public class ImageStickerActivity extends android.support.v7.app.AppCompatActivity implements WriteTextDialog.BitmapCallback {
    private RelativeLayout stickerContainer;
    ImageView pictureView;
    GridView gridView;
    String[] stickerNames;
    StickerAdapter adapter;
    private ArrayList<View> stickers;
    private StickerView selectedSticker;
    String currentFolder;
    View stickerPanel;
    WriteTextDialog textDialog;

    /**
     * Copies the source into a mutable ARGB_8888 bitmap so a Canvas can draw on it, leaving the
     * source untouched. The overlay is scaled to the sticker's width and height, rotated, and then
     * centred on the sticker's centre. For example, a centre of (500,400) and a rotated overlay of
     * 200x100 put the top-left corner at (400,350). Rotation can enlarge the overlay's bounds,
     * which is why the offsets use the rotated size.
     */
    public static Bitmap drawSticker(Bitmap sourceBitmap, StickerInfo sticker, StickerView stickerView) {
        Bitmap resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(resultBitmap);

        /* resize overlay image */
        Bitmap overlay = BitmapUtils.resize(stickerView.getBitmap(),  sticker.getWidth(), sticker.getHeight());
        /* rotate overlay image */
        BitmapRotator rotator = new BitmapRotator(sticker.getRotation());
        Bitmap rotatedOverlay = rotator.rotate(overlay);

        canvas.drawBitmap(rotatedOverlay, sticker.getCenterX() - rotatedOverlay.getWidth() / 2, sticker.getCenterY() - rotatedOverlay.getHeight() / 2, null);
        // The rotated overlay is only needed for this one draw, so it is freed here; the returned
        // copy already holds its pixels.
        rotatedOverlay.recycle();
        return resultBitmap;
    }


    /**
     * The newest sticker is appended last, so it is drawn on top at save time, and it becomes the
     * selected one. The sticker panel is hidden first so the new sticker is visible at once.
     */
    private void addSticker(final StickerView stickerView) {
        hideStickerPanel();
        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDelete() {
                stickers.remove(stickerView);
                stickerContainer.removeView(stickerView);
                stickerView.recycleBitmap();
            }

            @Override
            public void onStickerUp(StickerView sticker) {
                if(sticker == selectedSticker) {
                    return;
                }
                if(sticker == null) {
                    return;
                }

                if(selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                selectedSticker = sticker;
                selectedSticker.setInEdit(true);
            }

            @Override
            public void onStickerSelected(StickerView sticker) {
                int index =  stickers.indexOf(sticker);
                if(index == stickers.size() -1) {
                    return;
                }
                View removed = stickers.remove(index);
                stickers.add(stickers.size(), removed);
            }
        });
        // Each sticker view fills the whole container, matching the container size it was built
        // with.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        stickerContainer.addView(stickerView, params);
        stickers.add(stickerView);
        selectSticker(stickerView);
    }

    /**
     * Clears edit mode on the previous selection before marking the new one.
     */
    private void selectSticker(StickerView stickerView) {
        if(selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
        selectedSticker = stickerView;
        stickerView.setInEdit(true);
    }

    /**
     * Feeds the thumbnail grid from stickerNames, read from the asset folder currentFolder. Its
     * count is 0 while stickerNames is null, which is the case before any folder has been chosen.
     */
    public class StickerAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public StickerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            if(stickerNames == null) return 0;
            return stickerNames.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles the convertView when one is given, but decodes the asset again on every call.
         * Any exception while opening or decoding the asset is ignored, and the cell keeps
         * whatever image it had.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            View thisView = view;
            if(view == null) {
                thisView = inflater.inflate(R.layout.sticker_selection_grid_item, viewGroup, false);
                thisView.setTag(R.id.sticker, thisView.findViewById(R.id.sticker));
            }
            final ImageView stickerImage = (ImageView) thisView.findViewById(R.id.sticker);
            try {
                if(stickerImage != null) {
                    InputStream is = getAssets().open(currentFolder + "/" + stickerNames[i]);
                    Bitmap stickerBitmap = BitmapFactory.decodeStream(is);
                    stickerImage.setImageBitmap(stickerBitmap);
                    is.close();
                }
            }catch(Exception e) {}

            return thisView;
        }
    }

    /**
     * Lists the asset names under currentFolder and installs a fresh adapter for them. The panel
     * is shown only when the listing succeeds; on an IOException the grid and panel are left as
     * they were.
     */
    private void loadStickers() {
        try {
            stickerNames = getAssets().list(currentFolder);
            gridView.setAdapter(new StickerAdapter(this));
            stickerPanel.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void hideStickerPanel() {
        stickerPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Each sticker is folded into source in turn, so the output of one drawSticker call is the
     * input of the next. With stickers [A,B], the result is original + A, then that + B.
     * StickerInfo receives the current bitmap's dimensions, so each sticker is placed in bitmap
     * coordinates.
     */
    private void saveStickers() {
        Bitmap source = ImageSession.getInstance().getOriginalBitmap();
        for(View view : stickers) {
            if(view instanceof  StickerView) {
                StickerView sticker = (StickerView)view;
                source = drawSticker(source, new StickerInfo(source.getWidth(), source.getHeight(), sticker), sticker);
            }
        }
        Intent editorIntent = new Intent(this, ImageEditorActivity.class);
        // The flattened image is stored in ImageSession before the editor activity is launched.
        ImageSession.getInstance().saveImage(this, source);
        startActivity(editorIntent);
    }

    @Override
    public void onBitmap(Bitmap bmp) {
        StickerView stickerView = new StickerView(this, stickerContainer.getWidth(), stickerContainer.getHeight());
        stickerView.setTextResource(bmp);
        addSticker(stickerView);
    }

    /**
     * Builds a new dialog on each call, with this activity as its bitmap callback.
     */
    public void insertTextMode(View view) {
        textDialog = new WriteTextDialog(this, this);
        textDialog.show();
    }

    @Override
    public void onBackPressed() {
        if(stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            hideStickerPanel();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Click handler for the layout's buttons. Buttons sticker1 to sticker5 select the asset folder
     * of the same name and open its grid. Any other id is ignored.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.ok_button:
                saveStickers();
                break;

            case R.id.sticker_panel_close:
                hideStickerPanel();
                break;
            case R.id.sticker1:
                currentFolder = "sticker1";
                loadStickers();
                break;
            case R.id.sticker2:
                currentFolder = "sticker2";
                loadStickers();
                break;
            case R.id.sticker3:
                currentFolder = "sticker3";
                loadStickers();
                break;
            case R.id.sticker4:
                currentFolder = "sticker4";
                loadStickers();
                break;
            case R.id.sticker5:
                currentFolder = "sticker5";
                loadStickers();
                break;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_sticker_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        stickerContainer = (RelativeLayout)findViewById(R.id.sticker_content_root);
        // The list is created before the early exit below, so it is non-null even when the
        // activity finishes straight away.
        stickers = new ArrayList<View>();
        // Without an original bitmap there is nothing to decorate, so control returns to
        // MenuActivity.
        if(ImageSession.getInstance().getOriginalBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        pictureView = (ImageView)findViewById(R.id.image);
        pictureView.setImageBitmap(ImageSession.getInstance().getOriginalBitmap());
        gridView = (GridView)findViewById(R.id.gridview);
        // The adapter starts empty because stickerNames is still null at this point.
        adapter = new StickerAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setSmoothScrollbarEnabled(true);
        // Decodes the tapped asset from the current folder into a new sticker. On an IOException
        // nothing is added.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputStream is;
                try {
                    is = getAssets().open(currentFolder + "/" + stickerNames[position]);
                    Bitmap stickerBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    StickerView stickerView = new StickerView(ImageStickerActivity.this, stickerContainer.getWidth(), stickerContainer.getHeight());
                    stickerView.setLocalImageResource(stickerBitmap);
                    addSticker(stickerView);
                }catch(IOException e) {
                    e.printStackTrace();
                }
            }
        });
        stickerPanel = findViewById(R.id.sticker_panel);
        try {
            // The analytics event is optional; any failure while logging it is ignored.
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "ImageSticker"));
        }catch(Exception e) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if(stickers != null) {
                for(View view : stickers) {
                    if(view instanceof StickerView) {
                        ((StickerView)view).recycleBitmap();
                    }
                }
            }
            System.gc();

        }catch(Exception e) {}
    }
}
