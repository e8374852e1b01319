/*
 * Drives MenuActivity under Robolectric and checks where each of its buttons leads. Direct buttons
 * start a screen at once. Picker buttons first start a selection screen in single-selection mode,
 * and start the tool only after that picker answers with OK. The helpers click and pickThenOpen
 * read the next started intent from the shadow, so each assertion consumes one queued start. Later
 * tests set static inputs before building a screen, because each screen reads its input in
 * onCreate and, if that input is cleared, returns to the menu.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.ea.a.a.mm.TestScreens.assertOpens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import tr.com.ea.a.mm.R;

import melterix.TestMedia;
import melterix.billing.BillingActivity;
import melterix.util.ImageSession;
import melterix.util.TimeUtils;

/** The start, the menu's buttons, and the GIF and audio editors it leads to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuActivityTest {
    /**
     * A new folder for each test holds the PNG and GIF the tests write, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Clicks the view with this id and returns the intent that the click started, or null if it
     * started none. Each call takes that intent off the shadow's queue, so a later call sees only
     * newer starts.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a picker button, answers the picker with OK and returns what opens next. */
    private static Intent pickThenOpen(Activity menu, int id, Class<?> picker) {
        // The picker's request is kept, because the result must be delivered against this same
        // intent.
        Intent request = click(menu, id);
        assertOpens(picker, request);
        // The default of true makes this check fail if the extra is missing, so the menu must ask
        // explicitly for a single item.
        assertFalse(request.getBooleanExtra("MULTI_SELECTION", true));
        // The result carries no data, so the menu must act on OK alone; the choice itself sits in
        // static state such as PictureSelectionActivity.selectedPicture.
        shadowOf(menu).receiveResult(request, Activity.RESULT_OK, new Intent());
        // This is the tool started in answer to the result, or null if the menu started nothing.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void launcherStartsTheMenuAndRecordsTheFirstOpen() {
        // An implicit launcher intent is limited to the app's package, so resolving it checks that
        // the manifest makes MenuActivity the launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("tr.com.ea.a.a.mm");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(MenuActivity.class.getName(),
                menu.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        // The default of 0 makes a missing key fail the next check, so the first setup must have
        // stored a positive time.
        long firstOpen = PreferenceManager.getDefaultSharedPreferences(menu).getLong("first_open", 0);
        assertTrue(firstOpen > 0);
        // A second menu shares the same default preferences, and the unchanged value shows that
        // only the first open is recorded.
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertEquals(firstOpen, PreferenceManager.getDefaultSharedPreferences(menu).getLong("first_open", 0));
    }

    @Test
    public void createButtonsOpenTheirScreens() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Each click is checked straight after it, so the queue holds only that button's intent
        // and no earlier start can match by accident.
        assertOpens(VideoCreateSlideShowActivity.class, click(menu, R.id.slideshow_button));
        assertOpens(VideoCreateValentineActivity.class, click(menu, R.id.valentine_button));
        assertOpens(GifCreateFromPicturesActivity.class, click(menu, R.id.gif_from_pictures_button));
        assertOpens(GifCamcorderActivity.class, click(menu, R.id.gif_camcorder_button));
        assertOpens(GifSearchActivity.class, click(menu, R.id.gif_search_button));
        assertOpens(VideoDownloadActivity.class, click(menu, R.id.video_download_button));
        assertOpens(PreferenceActivity.class, click(menu, R.id.settings_button));
        assertOpens(BillingActivity.class, click(menu, R.id.pro_button));
    }

    @Test
    public void pickerButtonsOpenTheirScreenOnceAChoiceIsMade() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Three buttons share VideoSelectionActivity but lead to different tools, so the menu must
        // remember which button asked for the pick.
        assertOpens(VideoEditorActivity.class, pickThenOpen(menu, R.id.video_editor_button, VideoSelectionActivity.class));
        assertOpens(WhatAppStatusActivity.class, pickThenOpen(menu, R.id.whatsapp_status_button, VideoSelectionActivity.class));
        assertOpens(VideoToAudioActivity.class, pickThenOpen(menu, R.id.video_to_audio_button, VideoSelectionActivity.class));
        assertOpens(GifEditorActivity.class, pickThenOpen(menu, R.id.gif_editor_button, GifSelectionActivity.class));
        assertOpens(AudioEditorActivity.class, pickThenOpen(menu, R.id.audio_editor_button, AudioSelectionActivity.class));
        // Video with music: the video, then the music.
        Intent music = pickThenOpen(menu, R.id.video_plus_music_button, VideoSelectionActivity.class);
        // OK from the video picker leads to a second picker for the music rather than to the tool.
        assertOpens(AudioSelectionActivity.class, music);
        // OK from the music picker then starts VideoPlusMusicActivity.
        shadowOf(menu).receiveResult(music, Activity.RESULT_OK, new Intent());
        assertOpens(VideoPlusMusicActivity.class, shadowOf(menu).getNextStartedActivity());
        // A cancelled picker opens nothing.
        shadowOf(menu).receiveResult(click(menu, R.id.video_editor_button), Activity.RESULT_CANCELED, null);
        // A RESULT_CANCELED with null data must leave the queue empty, and the menu must not fail
        // on the null data.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void pictureButtonsLoadThePickedPictureIntoTheSession() throws Exception {
        // The file lives in the per-test folder, so each run starts from a fresh picture.
        File picture = folder.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40x30 bitmap compressed to PNG gives the picture flow a real file to decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The test sets the field directly instead of showing the picker's list; the menu reads it
        // once the picker answers OK.
        PictureSelectionActivity.selectedPicture = picture.getPath();
        int[] buttons = {R.id.image_editor_button, R.id.image_instagram_button, R.id.image_frame_button};
        Class<?>[] screens = {ImageEditorActivity.class, ImageConvertInstagramActivity.class, ImageFrameActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing the session before each button proves that this button's flow, not an
            // earlier one, loaded the bitmap.
            ImageSession.getInstance().setOriginalBitmap(null);
            assertOpens(screens[i], pickThenOpen(menu, buttons[i], PictureSelectionActivity.class));
            assertNotNull(ImageSession.getInstance().getOriginalBitmap());
        }
    }

    @Test
    public void gifEditorShowsTheGifAndHandsItToItsTools() throws Exception {
        File gif = new File(folder.getRoot(), "g.gif");
        // The lavfi source gives a 64x48 red GIF lasting 0.4 s at 5 fps, which is two frames.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=64x48:d=0.4:r=5", gif.getPath());
        // This is a static setter, and every GIF screen built below reads the path in its
        // onCreate.
        GifEditorActivity.setGifPath(gif.getPath());
        // The tools that read the GIF's size, frame and file open on it.
        List<Class<? extends Activity>> tools = Arrays.asList(GifRotateActivity.class, GifStickerActivity.class,
                GifConvertNoCropActivity.class, GifCropActivity.class);
        for (Class<? extends Activity> tool : tools) {
            Activity screen = Robolectric.buildActivity(tool).setup().get();
            // A tool that can read the GIF stays open and starts nothing, and the simple name
            // labels any failure.
            assertEquals(tool.getSimpleName(), null, shadowOf(screen).getNextStartedActivity());
        }
        GifResizeActivity resize = Robolectric.buildActivity(GifResizeActivity.class).setup().get();
        // The resize screen shows the source size as width x height, matching the 64x48 made
        // above.
        assertEquals("64x48", ((TextView) resize.findViewById(R.id.gifScreenSize)).getText().toString());

        GifEditorActivity editor = Robolectric.buildActivity(GifEditorActivity.class).setup().get();
        // With a valid path set, the editor starts nothing on setup, so the queue is empty before
        // the button clicks.
        assertEquals(null, shadowOf(editor).getNextStartedActivity());
        assertOpens(GifCropActivity.class, click(editor, R.id.crop_button));
        assertOpens(GifResizeActivity.class, click(editor, R.id.resize_button));
        assertOpens(GifRotateActivity.class, click(editor, R.id.rotate_button));
        assertOpens(GifSpeedActivity.class, click(editor, R.id.speed_button));
        assertOpens(GifReverseActivity.class, click(editor, R.id.reverse_button));
        assertOpens(GifStickerActivity.class, click(editor, R.id.sticker_button));
        assertOpens(GifConvertNoCropActivity.class, click(editor, R.id.gif_nocrop_button));
        assertOpens(GifConvertVideoActivity.class, click(editor, R.id.gif_to_video_button));
    }

    @Test
    public void audioEditorShowsTheAudioAndOpensTrim() {
        // The duration 83000 is expected to appear as TimeUtils.formatHms(83), which is 83 whole
        // seconds.
        AudioEditorActivity.setAudio("/music/song.mp3", 83000);
        AudioEditorActivity editor = Robolectric.buildActivity(AudioEditorActivity.class).setup().get();
        // Only the file name from the path is shown, not its folders.
        assertEquals("song.mp3", ((TextView) editor.findViewById(R.id.audio_name)).getText().toString());
        assertEquals(TimeUtils.formatHms(83), ((TextView) editor.findViewById(R.id.duration)).getText().toString());
        assertOpens(AudioTrimActivity.class, click(editor, R.id.trim_button));
    }

    @Test
    public void screensWithoutInputFallBackToTheMenu() {
        // Clears every static input the screens read: the source video and its list, the image
        // session's bitmap, the GIF path and the audio.
        FfmpegCommands.setSourcePath(null);
        FfmpegCommands.clearPaths();
        ImageSession.getInstance().setOriginalBitmap(null);
        GifEditorActivity.setGifPath(null);
        AudioEditorActivity.setAudio(null, 0);
        List<Class<? extends Activity>> screens = Arrays.asList(VideoEditorActivity.class,
                VideoConvertGifActivity.class, VideoConvertNoCropActivity.class, VideoCreateFrameActivity.class,
                VideoCropActivity.class, VideoImageCaptureActivity.class, VideoMuteActivity.class,
                VideoPlusMusicActivity.class, VideoResizeActivity.class, VideoReverseActivity.class,
                VideoRotateActivity.class, VideoSpeedActivity.class, VideoStickerActivity.class,
                VideoToAudioActivity.class, VideoToMp4Activity.class, VideoTrimActivity.class,
                WhatAppStatusActivity.class, GifEditorActivity.class, GifConvertNoCropActivity.class,
                GifConvertVideoActivity.class, GifCropActivity.class, GifResizeActivity.class,
                GifReverseActivity.class, GifRotateActivity.class, GifSpeedActivity.class, GifStickerActivity.class,
                ImageEditorActivity.class, ImageBrightnessActivity.class, ImageConvertInstagramActivity.class,
                ImageCropActivity.class, ImageFilterActivity.class, ImageFrameActivity.class,
                ImageRotateActivity.class, ImageStickerActivity.class, AudioEditorActivity.class,
                AudioTrimActivity.class);
        for (Class<? extends Activity> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The first start after setup must be MenuActivity.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getSimpleName(), MenuActivity.class.getName(),
                    next == null ? null : next.getComponent().getClassName());
            // Returning to the menu also means finishing, so the empty screen does not stay on the
            // back stack.
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            // Empties the queue of started activities, so that a second start from onResume is not
            // read as the next screen's return to the menu.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // onResume may open it once more
            }
        }
    }
}
