/*
 * Follows a video from the selection screen's other-apps route into the editor, then checks what
 * the editor offers. The first test answers the system chooser with a file URI and reads the
 * source path that the selection leaves in FfmpegCommands when it finishes with OK. The editor is
 * built from that path; its info dialog and share chooser are inspected, and the folder menu's
 * answer replaces it with a new editor. The second test sets the source path directly and maps
 * each tool button to the screen it starts.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import tr.com.ea.a.mm.R;

import melterix.TestMedia;

/** Picking a video through another app, then the editor: its info dialog and its share intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditorTest {
    /**
     * Each test gets a fresh directory for its clips.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedVideoOpensInTheEditorWithItsInfoAndShare() throws Exception {
        String path = TestMedia.clip(tmp.getRoot(), "picked.mp4", 2, 160, 120, true);
        // With the path cleared, the check after the answer proves the selection set it.
        FfmpegCommands.setSourcePath(null);
        VideoSelectionActivity selection = Robolectric.buildActivity(VideoSelectionActivity.class,
                new Intent().putExtra("MULTI_SELECTION", false)).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        // The button has no id to look up, so it is found by its text inside the toolbar.
        selection.findViewById(R.id.toolbar).findViewsWithText(buttons, "Other apps", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(selection).getNextStartedActivityForResult();
        // The started intent is a chooser; the real request rides inside it as EXTRA_INTENT.
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("video/*", get.getType());
        // receiveResult hands the file URI to the selection's onActivityResult.
        shadowOf(selection).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(path))));
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        assertEquals(path, FfmpegCommands.getSourcePath());

        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.info);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message begins with the file name and a newline and holds the 2 s length as 00:02
        // and the 160x120 size.
        assertTrue(info, info.startsWith("picked.mp4\n") && info.contains("00:02") && info.contains("160x120"));

        editor.findViewById(R.id.video_share_button).performClick();
        // Sharing also goes through a chooser; the inner ACTION_SEND must carry the same file URI.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // another video from the folder menu opens in a new editor in place of this one
        shadowOf(editor).clickMenuItem(R.id.folder);
        ShadowActivity.IntentForResult folder = shadowOf(editor).getNextStartedActivityForResult();
        // An empty OK answer is enough for the editor to restart itself.
        shadowOf(editor).receiveResult(folder.intent, Activity.RESULT_OK, new Intent());
        assertEquals(VideoEditorActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void toolButtonsOpenTheirScreens() throws Exception {
        // A .mov container makes the editor offer the MP4 conversion.
        FfmpegCommands.setSourcePath(TestMedia.clip(tmp.getRoot(), "tools.mov", 2, 160, 120, true));
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class).setup().get();
        // MP4 is offered only for other containers
        assertEquals(View.VISIBLE, editor.findViewById(R.id.convert_to_mp4).getVisibility());
        // buttons and screens are parallel arrays and must keep the same length and order; sticker
        // and text both open VideoStickerActivity.
        int[] buttons = {R.id.rotate_button, R.id.crop_button, R.id.resize_button, R.id.sticker_button, R.id.text_button,
                R.id.trim_button, R.id.capture_button, R.id.speed_button, R.id.convert_gif_button, R.id.mp4_button,
                R.id.reverse_button, R.id.mute_button, R.id.convert_video_nocrop_button};
        Class<?>[] screens = {VideoRotateActivity.class, VideoCropActivity.class, VideoResizeActivity.class,
                VideoStickerActivity.class, VideoStickerActivity.class, VideoTrimActivity.class,
                VideoImageCaptureActivity.class, VideoSpeedActivity.class, VideoConvertGifActivity.class,
                VideoToMp4Activity.class, VideoReverseActivity.class, VideoMuteActivity.class, VideoConvertNoCropActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // getNextStartedActivity takes the intent each click leaves, so every pass sees only
            // its own button's screen.
            editor.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
