package melterix.util;

/**
 * One GIF of the GIF server's lists. The list readers fill it as: title = still image URL,
 * path = downsampled GIF URL, frameCount = its width, fps = its height, mimeType = original GIF
 * URL.
 */
public class MediaInfo {
    private String title;
    private String path;
    private int frameCount;
    private int fps;
    private String mimeType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The downsampled GIF shown before downloading. */
    public String getPreviewUrl() {
        return path;
    }

    /** The original GIF that is downloaded. */
    public String getDownloadUrl() {
        return mimeType;
    }
}
