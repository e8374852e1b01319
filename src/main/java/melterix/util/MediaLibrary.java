/*
 * Collects media folders from MediaStore-style cursors into four static maps, one per media kind,
 * each keeping insertion order.
 */
package melterix.util;

import android.database.Cursor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's media folders, by kind: folder name to folder path. The selection screens offer
 * the keys as folder filters (matched as "%/name/%"), in insertion order.
 */
public class MediaLibrary {
    public static Map<String, String> imageMap = new LinkedHashMap<>();
    public static Map<String, String> videoMap = new LinkedHashMap<>();
    public static Map<String, String> gifMap = new LinkedHashMap<>();
    public static Map<String, String> audioMap = new LinkedHashMap<>();

    /**
     * Adds the folder of each listed file (the cursor's _data column) to the map. The cursor is
     * left after its last row.
     */
    public static void addFolders(Map<String, String> map, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        int data = cursor.getColumnIndexOrThrow("_data");
        // Rewinding to before the first row makes the loop read every row, whatever position the
        // cursor had.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            File folder = new File(cursor.getString(data)).getParentFile();
            // Keyed by folder name, so /a/Camera and /b/Camera share one entry: the later path
            // wins, but the key keeps its first position.
            map.put(folder.getName(), folder.getPath());
        }
    }
}
