package melterix.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stands for the device's media store (MediaStore, authority "media"), which the host lacks. It
 * lists the files under one folder, its subfolders included: the folder named by the system
 * property {@value #FOLDER_PROPERTY}, else the shared external storage folder. Each query first
 * brings an in-memory table up to date with the folder (the kind from the file name's MIME type,
 * width, height and duration from ffprobe, size and date from the file), then runs the caller's
 * projection, selection, arguments and sort order on the Images, Video or Audio rows as given.
 * Newer files get higher _id values. An item Uri opens its file, so thumbnails can be decoded.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String FOLDER_PROPERTY = "melterix.media.dir";

    private static final String[] VIEWS = { "images", "video", "audio" };
    private static final int[] TYPES = { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO };
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        for (int i = 0; i < VIEWS.length; i++) {
            matcher.addURI(MediaStore.AUTHORITY, "*/" + VIEWS[i] + "/media", i);
            matcher.addURI(MediaStore.AUTHORITY, "*/" + VIEWS[i] + "/media/#", i);
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key autoincrement, _data text unique,"
                + " _size integer, date_modified integer, mime_type text, media_type integer,"
                + " width integer, height integer, duration integer)");
        for (int i = 0; i < VIEWS.length; i++) {
            db.execSQL("create view " + VIEWS[i] + " as select * from files where media_type=" + TYPES[i]);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int kind = matcher.match(uri);
        if (kind < 0) {
            return null;
        }
        scan();
        if (uri.getPathSegments().size() == 4) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        return db.query(VIEWS[kind], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return itemColumn(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = itemColumn(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The column of the item that the Uri names, or null.
     */
    private String itemColumn(Uri uri, String column) {
        int kind = matcher.match(uri);
        return kind < 0 ? null : DatabaseUtils.stringForQuery(db, "select max(" + column + ") from " + VIEWS[kind]
                + " where _id=?", new String[] { uri.getLastPathSegment() });
    }

    /**
     * Adds the folder's new and changed files and drops the rows of files that are gone.
     */
    private synchronized void scan() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        List<File> files = new ArrayList<>();
        collect(folder != null ? new File(folder) : Environment.getExternalStorageDirectory(), files);
        files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        Set<String> seen = new HashSet<>();
        for (File file : files) {
            String path = file.getAbsolutePath();
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            int type = mime == null ? -1 : mime.startsWith("image/") ? 0 : mime.startsWith("video/") ? 1 : mime.startsWith("audio/") ? 2 : -1;
            if (type < 0) {
                continue;
            }
            seen.add(path);
            long modified = file.lastModified() / 1000;
            if (DatabaseUtils.queryNumEntries(db, "files", "_data=? and date_modified=? and _size=?",
                    new String[] { path, String.valueOf(modified), String.valueOf(file.length()) }) > 0) {
                continue;
            }
            ContentValues row = probe(path);
            row.put("_data", path);
            row.put("_size", file.length());
            row.put("date_modified", modified);
            row.put("mime_type", mime);
            row.put("media_type", TYPES[type]);
            db.delete("files", "_data=?", new String[] { path });
            db.insert("files", null, row);
        }
        List<String> gone = new ArrayList<>();
        try (Cursor rows = db.query("files", new String[] { "_data" }, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                if (!seen.contains(rows.getString(0))) {
                    gone.add(rows.getString(0));
                }
            }
        }
        for (String path : gone) {
            db.delete("files", "_data=?", new String[] { path });
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /**
     * The first picture's width and height and the duration in ms, as ffprobe reads them; none
     * when it cannot read the file.
     */
    private static ContentValues probe(String path) {
        ContentValues row = new ContentValues();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=width,height:format=duration", "-of", "compact", path).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null;) {
                    for (String field : line.split("\\|")) {
                        String[] pair = field.split("=", 2);
                        if (pair.length < 2 || pair[1].equals("N/A") || row.containsKey(pair[0])) {
                            continue;
                        }
                        if (pair[0].equals("duration")) {
                            row.put("duration", Math.round(Double.parseDouble(pair[1]) * 1000));
                        } else if (pair[0].equals("width") || pair[0].equals("height")) {
                            row.put(pair[0], Integer.parseInt(pair[1]));
                        }
                    }
                }
            }
            process.waitFor();
        } catch (Exception e) {
            Log.w("MediaStoreProvider", "ffprobe cannot read " + path, e);
        }
        return row;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
