/*
 * Holds the picture being edited for all picture screens, through a single instance created on
 * first use. Setting an original resets the preview and the saved path. applyEffect rebuilds the
 * preview from the original, and saveImage writes a picture and makes it the new original.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;

import melterix.filter.ImageFilter;

/**
 * The one picture being edited, shared by the picture screens: the original, the processed
 * preview of the last effect, and the file it was last saved to. Worker threads apply effects,
 * so every member holds the lock.
 */
public class ImageSession {

    private static ImageSession instance;

    private Bitmap originalBitmap;
    private Bitmap processedBitmap;
    private String savedPath;

    /**
     * Created on first use; the class lock keeps two threads from each making a session.
     */
    public static synchronized ImageSession getInstance() {
        if (instance == null) {
            instance = new ImageSession();
        }
        return instance;
    }

    public synchronized Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    /**
     * A new picture is also the processed one and has not been saved yet, so sharing cannot
     * send the previous picture's file.
     */
    public synchronized void setOriginalBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
        processedBitmap = bitmap;
        savedPath = null;
    }

    public synchronized Bitmap getProcessedBitmap() {
        return processedBitmap;
    }

    /**
     * Always works from the original, never from the last result: callers pass absolute values
     * (an angle, a brightness) on every slider step.
     */
    public synchronized void applyEffect(ImageFilter filter) {
        // The original stays untouched, so moving a slider back returns to the unedited look.
        processedBitmap = filter.apply(originalBitmap);
    }

    /**
     * Saves the given picture, or the processed one when it is null, to a new file in the app's
     * pictures folder; that picture becomes the original the next screen edits.
     */
    public synchronized void saveImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            bitmap = processedBitmap;
        }
        // Names go only to the second, so two saves within one second write the same file.
        savedPath = StorageUtils.saveBitmapAs(bitmap, StorageUtils.timestampedName("IMG_") + ".png", context);
        // Later effects build on the saved result, not on the picture first picked.
        originalBitmap = bitmap;
        processedBitmap = bitmap;
    }

    public synchronized String getSavedPath() {
        return savedPath;
    }

}
