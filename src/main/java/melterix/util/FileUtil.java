/*
 * Resolves a Uri to a readable local path. Plain paths pass through, and a content Uri first tries
 * the provider's file column; failing that, the content is copied byte for byte into the app's
 * cache dir.
 */
package melterix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uris that pickers and other apps return into file paths for ffmpeg.
 */
public class FileUtil {

    /**
     * A file or plain Uri gives its path. A content Uri gives the media store's _data column, or,
     * when the provider has none (documents, cloud apps), a copy of the content in the cache dir.
     * Null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment is only a fallback name for the copy; the provider's display name
        // replaces it when one is given.
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "picked";
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = data >= 0 ? cursor.getString(data) : null;
                // A listed path can still be unreadable to this app, and then the content is
                // copied instead.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
                int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (displayName >= 0 && cursor.getString(displayName) != null) {
                    name = cursor.getString(displayName);
                }
            }
        } catch (Exception e) {
        }
        // Only the last part of the name is kept, so the copy stays in the cache dir. A later pick
        // with the same name replaces the earlier copy.
        File copy = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            StorageUtils.copy(in, out);
            return copy.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static VideoInfo createVideoItem(Context context, Uri uri) {
        return new VideoInfo(getPath(context, uri));
    }
}
