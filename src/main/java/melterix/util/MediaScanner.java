/*
 * Wraps the platform media scanner for single files and holds the context it needs.
 */
package melterix.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands a new file to the system media scanner, so galleries and players list it.
 */
public class MediaScanner {

	private final Context context;

	public MediaScanner(Context context) {
		this.context = context;
	}

	public void scanFile(String path) {
		// No MIME type and no callback are given: the scanner works out the type itself, and
		// nothing is told when it finishes.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
