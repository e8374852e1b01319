/*
 * Value object for a chosen GIF: the path and frame size are fixed, and the thumbnail may be set
 * later.
 */
package melterix.util;

import android.graphics.Bitmap;

/**
 * A picked GIF with its frame size. Two MediaFiles are equal when their paths are.
 */
public class MediaFile {

	private final String path;
	private final int width, height;
	private Bitmap thumbnail;

	public MediaFile(String path, int width, int height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getPath() {
		return path;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object other) {
		// Size and thumbnail are ignored, so a set or list lookup finds a GIF by path alone;
		// hashCode matches this.
		return other instanceof MediaFile && path.equals(((MediaFile) other).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
