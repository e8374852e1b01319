/*
 * Builds paths in the app's shared-storage folders and time-stamped file names for outputs, and
 * holds small helpers to copy files and save PNGs. Every dir getter goes through appDir, which
 * creates the folder when it is missing. Every name maker goes through newName, which adds a time
 * stamp and a counter.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folders (a "Melterix" folder in the shared Movies, Music, Pictures and Download
 * folders, created on first use) and new file names in them.
 */
public class StorageUtils {

	/**
	 * Counts the names made since the process started. It only grows, and starts again from 0 with
	 * a new process.
	 */
	private static int counter;

	public static String getAppMoviesDir(Context context) {
		return appDir(Environment.DIRECTORY_MOVIES);
	}

	public static String getAppMusicDir(Context context) {
		return appDir(Environment.DIRECTORY_MUSIC);
	}

	public static String getAppPicturesDir(Context context) {
		return appDir(Environment.DIRECTORY_PICTURES);
	}

	public static String getDownloadsDir(Context context) {
		return appDir(Environment.DIRECTORY_DOWNLOADS);
	}

	private static String appDir(String type) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(type), new ProjectFolder().getName());
		// Creates missing parents too. An existing folder is left as it is, and the path is
		// returned either way.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String newVideoName() {
		return newName("VID_", ".mp4");
	}

	public static String newGifName() {
		return newName("GIF_", ".gif");
	}

	public static String newMp3Name() {
		return newName("AUD_", ".mp3");
	}

	public static String newM4aName() {
		return newName("AUD_", ".m4a");
	}

	/**
	 * The counter keeps names apart that are made within the same second.
	 */
	private static synchronized String newName(String prefix, String extension) {
		// For example, the fifth name made by newGifName is GIF_, then the time stamp, then
		// _5.gif.
		return timestampedName(prefix) + "_" + (++counter) + extension;
	}

	/**
	 * prefix followed by the current date and time, e.g. "M_20240131_235959".
	 */
	public static String timestampedName(String prefix) {
		// Locale.US keeps the digits Western whatever the device language. A new formatter per
		// call avoids sharing one between threads.
		return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * Writes the bitmap as PNG under name in the pictures folder, replacing a file of that name,
	 * and returns its path.
	 */
	public static String saveBitmapAs(Bitmap bitmap, String name, Context context) {
		String path = getAppPicturesDir(context) + "/" + name;
		try (OutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// On failure the error is logged, and the path is still returned.
			Log.e("StorageUtils", "cannot write " + path, e);
		}
		return path;
	}

	public static void copyFile(File source, File destination) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
			copy(in, out);
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until read reports no more bytes. Neither stream is closed here;
		// the callers close them.
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
	}
}
