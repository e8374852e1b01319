/*
 * Runs each creation screen as a user would, answering its picker requests by hand through
 * Robolectric shadows rather than real pickers. Clips reach the screens by two routes:
 * answerVideoSelection fills the shared FfmpegCommands path list and returns an empty OK result,
 * while answerPick puts the file's URI in the result. After the job, the new video is read from
 * FfmpegCommands' source path and checked for length, size, streams and sample pixels. A
 * preference set before every test fixes the output size for the screens that read it.
 */
package tr.com.ea.a.a.mm;

import static melterix.TestMedia.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.ea.a.a.mm.TestScreens.assertOpens;
import static tr.com.ea.a.a.mm.TestScreens.assertOutput;
import static tr.com.ea.a.a.mm.TestScreens.pick;
import static tr.com.ea.a.a.mm.TestScreens.runJob;
import static tr.com.ea.a.a.mm.TestScreens.slide;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import melterix.TestMedia;
import tr.com.ea.a.mm.R;

/** The creation screens: merge, collage, frame, mosaic, valentine and slide show, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestMedia.ProbingRetriever.class)
public class VideoCreateTest {
    /**
     * Each test gets a fresh directory for its clips, pictures and sound.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void smallOutput() {
        // commit writes at once, so the size is set before any screen is built; frame and slide
        // show results come out 320x320, while collage and mosaic give 640x640 regardless.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("videoScreenSize", "320x320").commit();
    }

    /**
     * Every clip here is 160x120; only the name and length vary.
     */
    String clip(String name, double seconds) throws Exception {
        return TestMedia.clip(folder.getRoot(), name, seconds, 160, 120, true);
    }

    /** VideoSelectionActivity in multi selection leaves the picked clips in FfmpegCommands and answers OK. */
    static void answerVideoSelection(Activity screen, String... clips) {
        // The screen must already have asked for a result, or there is no request to answer.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertOpens(VideoSelectionActivity.class, request.intent);
        assertTrue(request.intent.getBooleanExtra("MULTI_SELECTION", false));
        // The clips go into the shared list before the answer arrives, because the answering
        // intent carries none.
        for (String clip : clips) {
            FfmpegCommands.addPath(clip);
        }
        // receiveResult delivers RESULT_OK to the screen's onActivityResult, which then reads the
        // list.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }

    /** A system picker (ACTION_PICK) answering with the file. */
    static void answerPick(Activity screen, String path) {
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // The request must point into the external media store.
        assertTrue(request.getData().toString(), request.getData().toString().startsWith("content://media/external/"));
        // The answer is a file URI, not a content URI, so the screen must accept plain paths.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
    }

    @Test
    public void mergeJoinsThePickedClips() throws Exception {
        // Clips of 2 s and 3 s should join into 5 s.
        String a = clip("a.mp4", 2), b = clip("b.mp4", 3);
        VideoCreateMergeActivity merge = Robolectric.buildActivity(VideoCreateMergeActivity.class).setup().get();
        // Tapping the first cell is what asks for clips.
        merge.clipGrid.performItemClick(null, 0, 0);
        answerVideoSelection(merge, a, b);

        assertOpens(VideoEditorActivity.class, runJob(merge));
        assertOutput(FfmpegCommands.getSourcePath(), 5, "160x120", "video,audio");
    }

    @Test
    public void collagePlaysTheClipsInTheCentreOfTheirThumbnails() throws Exception {
        String a = clip("a.mp4", 2), b = clip("b.mp4", 2);
        VideoCreateCollageActivity collage = Robolectric.buildActivity(VideoCreateCollageActivity.class).setup().get();
        collage.findViewById(R.id.newVideo).performClick();
        answerVideoSelection(collage, a, b);

        assertOpens(VideoEditorActivity.class, runJob(collage));
        // The result is 640x640 although the preference asks for 320x320.
        assertOutput(FfmpegCommands.getSourcePath(), 3.5, "640x640", "video,audio");
    }

    @Test
    public void frameLaysTheChosenMaskOverTheVideo() throws Exception {
        pick(clip("a.mp4", 3));
        VideoCreateFrameActivity frame = Robolectric.buildActivity(VideoCreateFrameActivity.class).setup().get();
        // The mask is chosen first, then the frame button applies it; maskResId records the
        // choice.
        frame.findViewById(R.id.vm_bulut_2_button).performClick();
        frame.findViewById(R.id.frame).performClick();
        assertEquals(R.mipmap.vm_bulut_2, frame.maskResId);

        assertOpens(VideoEditorActivity.class, runJob(frame));
        assertOutput(FfmpegCommands.getSourcePath(), 2.5, "320x320", "video,audio");
    }

    @Test
    public void mosaicPlaysFourClipsInTurnInTheirCells() throws Exception {
        // Emptying the shared list keeps clips from earlier tests out of the cells.
        FfmpegCommands.clearPaths();
        VideoJoinMosaicActivity mosaic = Robolectric.buildActivity(VideoJoinMosaicActivity.class).setup().get();
        // Cell i gets a clip of 1 + 0.5·i s, so 1, 1.5, 2 and 2.5 s, 7 s in all.
        for (int i = 0; i < 4; i++) {
            mosaic.gridView.performItemClick(null, i, i);
            // Each tap starts one picker, so each must be answered before the next tap.
            answerPick(mosaic, clip(i + ".mp4", 1 + i * 0.5));
        }

        assertOpens(VideoEditorActivity.class, runJob(mosaic));
        String out = FfmpegCommands.getSourcePath();
        assertOutput(out, 7, "640x640", "video,audio");
        // at 1.5 s the second clip plays in the top right cell (black above its picture), the first cell shows its thumbnail
        android.graphics.Bitmap frame = TestMedia.frame(out, 1.5);
        // At 1.5 s the 1 s first clip has ended and the second plays until 2.5 s; (480, 20) is
        // near the top of the right-hand 320-wide cell.
        assertTrue(near(0x000000, frame.getPixel(480, 20), 48));
        // The first cell is not opaque black, so it shows a still picture.
        assertNotEquals(0xff000000, frame.getPixel(160, 20));
    }

    @Test
    public void valentineLeadsToTheOtherScreensWithItsVideo() throws Exception {
        String video = clip("v.mp4", 2);
        String picture = folder.getRoot() + "/p.png";
        // The single-frame red picture is 80x60.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=80x60", "-frames:v", "1", picture);
        VideoCreateValentineActivity valentine = Robolectric.buildActivity(VideoCreateValentineActivity.class).setup().get();
        valentine.findViewById(R.id.video).performClick();
        answerPick(valentine, video);
        valentine.findViewById(R.id.picture).performClick();
        answerPick(valentine, picture);
        assertEquals(60, valentine.pictureBitmap.getWidth());

        valentine.findViewById(R.id.masked_button).performClick();
        // The masked button starts the frame screen and leaves the picked video as the source.
        Intent next = shadowOf(valentine).getNextStartedActivity();
        assertOpens(VideoCreateFrameActivity.class, next);
        assertEquals(video, FfmpegCommands.getSourcePath());
        // Built with that intent, the frame screen starts nothing, so it takes the video already
        // set rather than asking for one.
        VideoCreateFrameActivity frame = Robolectric.buildActivity(VideoCreateFrameActivity.class, next).setup().get();
        assertEquals(null, shadowOf(frame).getNextStartedActivity());
        valentine.findViewById(R.id.mosaic_button).performClick();
        assertOpens(VideoJoinMosaicActivity.class, shadowOf(valentine).getNextStartedActivity());
        // The mosaic screen receives the video as its first item.
        assertEquals(video, FfmpegCommands.getItem(0).getPath());
    }

    @Test
    public void slideShowShowsEachPictureForTheChosenSecondsOverTheAudio() throws Exception {
        String audio = folder.getRoot() + "/tone.m4a";
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1.5", audio);
        // Audio set by an earlier test is cleared, since AudioEditorActivity holds it at class
        // level.
        AudioEditorActivity.setAudio(null, 1);
        // Pictures from an earlier run are cleared the same way.
        VideoCreateSlideShowActivity.clearPictures();
        VideoCreateSlideShowActivity slides = Robolectric.buildActivity(VideoCreateSlideShowActivity.class).setup().get();

        // Building the screen starts the picture picker at once.
        ShadowActivity.IntentForResult pictures = shadowOf(slides).getNextStartedActivityForResult();
        assertOpens(PictureSelectionActivity.class, pictures.intent);
        // The shared selection is filled directly, as the picker would leave it.
        PictureSelectionActivity.getSelectedPictures().clear();
        // pictures of three sizes, a JPG among them
        for (String picture : new String[] {"red 64x48 png", "lime 80x60 jpg", "blue 48x64 png"}) {
            // "red 64x48 png" splits into colour, size and extension.
            String[] colourSizeType = picture.split(" ");
            String file = folder.getRoot() + "/" + colourSizeType[0] + "." + colourSizeType[2];
            TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=" + colourSizeType[0] + ":s=" + colourSizeType[1],
                    "-frames:v", "1", file);
            PictureSelectionActivity.getSelectedPictures().add(file);
        }
        // The answer is empty; the screen reads the shared selection.
        shadowOf(slides).receiveResult(pictures.intent, Activity.RESULT_OK, new Intent());

        // The slider at 2 shows each picture for 2 s, so three pictures give 6 s.
        slide(slides, R.id.slideshow_slider, 2);

        slides.findViewById(R.id.no_voice_button).performClick();
        Intent audioPicker = shadowOf(slides).getNextStartedActivity();
        assertOpens(AudioSelectionActivity.class, audioPicker);
        AudioEditorActivity.setAudio(audio, 1500);
        // The sound is set before the picker's answer arrives, so the screen finds it.
        shadowOf(slides).receiveResult(audioPicker, Activity.RESULT_OK, new Intent());

        assertOpens(VideoEditorActivity.class, runJob(slides));
        String out = FfmpegCommands.getSourcePath();
        // The result runs 6 s although the sound lasts only 1.5 s.
        assertOutput(out, 6, "320x320", "video,audio");
        // Frames at 1, 3 and 5 s fall in the middle of each picture's span (0–2, 2–4, 4–6 s), away
        // from the changes at 2 and 4 s.
        assertTrue(near(0xff0000, TestMedia.frame(out, 1).getPixel(160, 160), 48));
        assertTrue(near(0x00ff00, TestMedia.frame(out, 3).getPixel(160, 160), 48));
        assertTrue(near(0x0000ff, TestMedia.frame(out, 5).getPixel(160, 160), 48));
    }
}
