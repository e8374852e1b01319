/*
 * Plain holder for one GIF listing, filled through its setters and read by the screens that show
 * and download GIFs.
 */
package melterix.util;

/**
 * One GIF of the GIF server's lists: the URLs of its still image, of the downsampled GIF (with that
 * GIF's width and height) and of the original GIF.
 */
public class MediaInfo {
    /**
     * Each field stays null or 0 until its setter runs.
     */
    private String stillUrl;
    private String previewUrl;
    private int width;
    private int height;
    private String downloadUrl;

    public String getStillUrl() {
        return stillUrl;
    }

    public void setStillUrl(String stillUrl) {
        this.stillUrl = stillUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /** The downsampled GIF shown before downloading. */
    public String getPreviewUrl() {
        return previewUrl;
    }

    /** The original GIF that is downloaded. */
    public String getDownloadUrl() {
        return downloadUrl;
    }
}
