/*
 * Covers three ways a picture reaches ImageEditorActivity. It can be picked from another app
 * through PictureSelectionActivity, arrive in a send or view intent, or be saved into the shared
 * ImageSession by a capture screen. The picture is TestMedia.blocks written as a PNG in a
 * temporary folder, and assertBlocks recognises it by its 160x120 size and one sample from the
 * middle of each quarter. ImageSession is a singleton shared by every screen, so each test first
 * plants an unrelated 8x8 bitmap in it. That proves the editor shows the new picture rather than
 * whatever the session held.
 */
package tr.com.ea.a.a.mm;

import static melterix.TestMedia.BL;
import static melterix.TestMedia.BR;
import static melterix.TestMedia.TL;
import static melterix.TestMedia.TR;
import static melterix.TestMedia.blocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tr.com.ea.a.mm.R;

import melterix.TestMedia;
import melterix.util.ImageSession;

/** Picking, receiving and sharing pictures in the picture editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void assertBlocks(Bitmap bitmap) {
        // Samples (40,30), (120,30), (40,90) and (120,90) are the centres of the four 80x60
        // quarters. Exact equality holds because PNG is lossless.
        assertEquals(160, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
        assertTrue(bitmap.getPixel(40, 30) == TL && bitmap.getPixel(120, 30) == TR
                && bitmap.getPixel(40, 90) == BL && bitmap.getPixel(120, 90) == BR);
    }

    static Bitmap shown(Activity activity, int id) {
        // Throws ClassCastException if the view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private Uri blocksFile() throws Exception {
        // newFile fails if the file already exists, so this runs at most once per test.
        File file = folder.newFile("blocks.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument; the file decodes back to exactly the blocks.
            blocks().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aPictureFromAnotherAppOpensInANewEditor() throws Exception {
        Uri picture = blocksFile();
        // A blank 8x8 picture in the session, so blocks on screen can only come from the picked
        // file.
        ImageSession.getInstance().setOriginalBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.folder);
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(PictureSelectionActivity.class.getName(), request.getComponent().getClassName());

        // Built from the editor's request intent, so the picker sees the same extras the editor
        // sent.
        PictureSelectionActivity picker = Robolectric.buildActivity(PictureSelectionActivity.class, request).setup().get();
        picker.openOtherApps(null);
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        // The chooser wraps an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The editor gets an empty result intent and still opens a new editor showing the blocks.
        // The picture therefore travels some way other than this result. The old editor finishes
        // itself.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent());
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertTrue(editor.isFinishing());
        assertBlocks(shown(Robolectric.buildActivity(ImageEditorActivity.class, next).setup().get(), R.id.image_editor_view));
    }

    @Test
    public void picturesSentOrViewedOpenInTheEditor() throws Exception {
        Uri picture = blocksFile();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(picture, "image/png");
        for (Intent intent : new Intent[] {send, view}) {
            // Pinning the package makes resolveActivity consult only this app's manifest filters.
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertEquals(ImageEditorActivity.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            // an earlier picture's file is not offered for the new one
            ImageSession.getInstance().saveImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(8, 8,
                    Bitmap.Config.ARGB_8888));
            // The 8x8 save just before makes sure a file saved earlier is not what gets shown or
            // offered.
            ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, intent).setup().get();
            assertBlocks(shown(editor, R.id.image_editor_view));
            // With the share layout hidden, the stale saved file is not offered for sharing.
            assertEquals(View.GONE, editor.findViewById(R.id.picture_share_layout).getVisibility());
        }
    }

    @Test
    public void aCapturedVideoFrameIsShownAndItsFileShared() throws Exception {
        // The frame at 0.5 s of a 1 s 160x120 clip.
        Bitmap frame = TestMedia.frame(TestMedia.clip(folder.getRoot(), "c.mp4", 1, 160, 120, false), 0.5);
        // what VideoImageCaptureActivity's OK does before it opens the editor
        ImageSession.getInstance().saveImage(RuntimeEnvironment.getApplication(), frame);
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class).setup().get();
        // The editor shows exactly the saved frame, pixel for pixel.
        assertTrue(shown(editor, R.id.image_editor_view).sameAs(frame));

        editor.findViewById(R.id.picture_share_button).performClick();
        // The share button starts a chooser whose EXTRA_INTENT is the send intent. Its stream must
        // decode to the same frame.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(TestMedia.decode(stream.getPath()).sameAs(frame));
    }
}
