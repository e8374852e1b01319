package melterix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.text.DecimalFormat;

import tr.com.ea.a.mm.R;

/**
 * Wrapper for media information
 */
public class VideoInfo {

	private long duration = 0;
	private int durationSeconds = 0;
	private int width = 0;
	private int height = 0;
	private Bitmap thumbnail = null;
	private int rotation = 0;
	private float fileSizeMb = 0;
	/**
	 * This retriever has no data source. Frame calls need prepareRetriever first. Any getter that
	 * prepares and releases on its own leaves the retriever null afterwards.
	 */
	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	String path;

	/**
	 * @param path File path
	 */
	public VideoInfo(String path) {
		this.path = path;
		Runtime.getRuntime().gc();
	}

	/**
	 * @param timeUs The time, not frame
	 */
	public Bitmap getFrameAt(long timeUs) {
		return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	}


	/**
	 * @param timeUs The time, not frame
	 */
	@TargetApi(Build.VERSION_CODES.O_MR1)
	public Bitmap getFrameAtTime(long timeUs, int destWidth, int destHeight) {
		Bitmap result;
		// Below O_MR1 a full-size frame is returned and the destination size is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			result = retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, destWidth, destHeight);
		} else {
			result = getFrameAt(timeUs);
		}
		return result;
	}


	/**
	 * Return path
	 *
	 * @return path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Duration in milliseconds
	 *
	 * @param ignoreNativeApi true to use the current retriever without preparing or releasing it
	 * @return duration
	 */
	public long getDuration(boolean ignoreNativeApi) {

		// Any positive value is reused. A failed lookup stores 1, so it is never retried.
		if (duration > 0) {
			return duration;
		}
		try {
			// When true, the caller must already have prepared the retriever and still owns its
			// release.
			if (!ignoreNativeApi) {
				prepareRetriever();
			}
			// Missing or non-numeric metadata throws here and is swallowed, leaving the duration
			// unset.
			duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// Truncates: 2500 ms gives 2 s.
			durationSeconds = (int) (duration / 1000);
			if (!ignoreNativeApi) {
				releaseRetriever();
			}
		} catch (Exception e) {
			if (!ignoreNativeApi) releaseRetriever();
		}
		// Floors the result at 1 ms so callers never see 0. isVideo's check of more than 999
		// rejects this value.
		if (duration < 1) {
			duration = 1;
		}

		return duration;
	}

	/**
	 * Scaled video resolution
	 *
	 * @param ratio     The ratio
	 * @param separator If rotated this uses reverse order by default
	 */
	public String getScaledResolution(float ratio, String separator) {
		StringBuffer sb = new StringBuffer();
		int w = getWidth();
		int h = getHeight();
		// Example: 1366x768 at ratio 0.25 gives 341.5 and 192, which become 340 and 192 after the
		// odd-value step.
		int _w = (int) (Float.valueOf(w) * ratio);
		int _h = (int) (Float.valueOf(h) * ratio);
		// keep dimensions even
		if (_w % 2 == 1) {
			_w -= 1;
		}
		if (_h % 2 == 1) {
			_h -= 1;
		}

		int rotation = getRotation();
		if (rotation == 90 || rotation == -90 || rotation == 270 || rotation == -270) {
			sb.append(_h).append(separator).append(_w);
		} else {
			sb.append(_w).append(separator).append(_h);
		}

		return sb.toString();
	}

	/**
	 * Provide at the UI, quick info
	 *
	 * @param context Parent
	 * @return String Information
	 */
	public String getInfoText(Context context) {
		String dur_cap;
		String size_cap;
		String folderCap;
		String size;
		try {
			folderCap = context.getResources().getString(R.string.folder);
			dur_cap = context.getResources().getString(R.string.video_duration);
			size_cap = context.getResources().getString(R.string.video_screen_size);
			size = context.getResources().getString(R.string.video_disc_size);
			File file = new File(path);
			String info_filename = file.getName();
			String info_folder = file.getParent();

			StringBuffer sb = new StringBuffer();
			sb.append(info_filename).append("\n\n");
			sb.append(folderCap).append(": ").append("\n").append(info_folder).append("\n\n");
			sb.append(dur_cap).append(": ").append("\n").append(TimeUtils.formatHms(getDurationSeconds())).append("\n\n");
			sb.append(size_cap).append(": ").append("\n").append(getScaledResolution(1f, "x")).append("\n\n");
			// Example: 12.3456 MB prints as "12.35MB".
			sb.append(size).append(": ").append("\n").append(new DecimalFormat("####.##MB").format(getFileSizeMb()));
			return sb.toString();
		} catch (Exception all) {
			return "";
		}

	}

	/**
	 * Video width
	 *
	 * @return width
	 */
	public int getWidth() {
		// Zero is not cached, so a failed lookup opens a new retriever on every call.
		if (width > 0) {
			return width;
		}
		try {
			prepareRetriever();
			width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			releaseRetriever();
		} catch (Exception e) {
			releaseRetriever();
		}

		return width;
	}

	/**
	 * Height of video
	 *
	 * @return height
	 */
	public int getHeight() {
		if (height > 0) {
			return height;
		}
		try {
			prepareRetriever();
			height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			releaseRetriever();
		} catch (Exception e) {
			releaseRetriever();
		}
		return height;
	}

	/**
	 * Thumbnail
	 *
	 * @return Bitmap
	 */
	public Bitmap getThumbnail() {
		// Only a non-null thumbnail is cached. When creation returns null, the next call tries
		// again.
		if (thumbnail != null) {
			return thumbnail;
		}
		thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		return thumbnail;
	}

	/**
	 * Opens a new retriever on the path
	 */
	public void prepareRetriever() {
		releaseRetriever();
		retriever = new MediaMetadataRetriever();
		// An unreadable path makes setDataSource throw. Callers here catch it.
		retriever.setDataSource(path);
	}

	/**
	 * Call to close Retriever
	 */
	public void releaseRetriever() {
		try {
			if (retriever != null) {
				retriever.release();
			}
			// Once released, the retriever must be reopened with prepareRetriever before reuse.
			retriever = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Screen rotation for video
	 *
	 * @return degree of rotation
	 */
	public int getRotation() {
		// Only positive rotations are cached. A value of 0 is read again on every call.
		if (rotation > 0) {
			return rotation;
		}
		try {
			prepareRetriever();
			rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			releaseRetriever();
		} catch (Exception e) {
			releaseRetriever();
		}
		return rotation;
	}

	/**
	 * Duration in seconds
	 *
	 * @return duration in seconds
	 */
	public int getDurationSeconds() {
		// Called for its side effect of filling durationSeconds. After a failed lookup the field
		// stays 0.
		getDuration(false);
		return durationSeconds;
	}

	/**
	 * File size in megabytes
	 *
	 * @return filesize in megabytes
	 */
	public float getFileSizeMb() {
		if (fileSizeMb > 0) {
			return fileSizeMb;
		}
		long bytes = new File(path).length();
		// File.length() is 0 for a missing file. Zero is not cached, so the size is read again
		// next time.
		if (bytes == 0) {
			fileSizeMb = 0;
		} else {
			// Binary megabytes: 5,242,880 bytes gives 5.0.
			fileSizeMb = bytes / (float) (1024 * 1024);
		}
		return fileSizeMb;
	}

	/**
	 * Returns whether file is video or not
	 *
	 * @return boolean
	 */
	public boolean isVideo() {
		try {
			boolean result = false;
			// The guess uses the file name's extension only and is null when the extension is
			// unknown.
			String mime_type = URLConnection.guessContentTypeFromName(path);
			if (mime_type != null) {
				if (mime_type.startsWith("video")) {
					// Requires a duration of more than 999 ms, that is, at least one full second.
					result = getDuration(false) > 999;
				}
			}
			return result;
		} catch (Exception e) {
			return false;
		}
	}
}
