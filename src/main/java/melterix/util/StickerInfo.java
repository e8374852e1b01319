/*
 * Carries one sticker's placement in output pixels (center, even width and height, rotation in
 * degrees, type and URL), and the constructor fills it by calling exportSticker on the given
 * StickerView with the output size.
 */
package melterix.util;

import java.io.Serializable;

/** Sticker bilgileri. */
public class StickerInfo implements Serializable {
    private String stickerURL;

    private int centerX;
    private int centerY;
    private int width;
    private int height;
    private int rotation;
    /**
     * Stays 1 until exportSticker copies the view's sticker type.
     */
    private int stickerType = 1;

    /**
     * Fields start at their defaults and are then written through the setters by exportSticker, so
     * width and height pass through the even rounding below.
     */
    public StickerInfo(int width, int height, StickerView view) {
        view.exportSticker(this, width, height);
    }

    public String getStickerURL() {
        return stickerURL;
    }

    public void setRotation(int rot) {
        this.rotation = rot;
    }

    public void setStickerURL(String stickerURL) {
        this.stickerURL = stickerURL;
    }

    public int getRotation() {
        return this.rotation;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterX() {
        return this.centerX;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public int getCenterY() {
        return this.centerY;
    }

    public void setStickerType(int stickerType) {
        this.stickerType = stickerType;
    }

    public int getStickerType() {
        return this.stickerType;
    }

    public void setWidth(int width) {
        this.width = width;

        /* Odd values are rounded up to the next even value. */
        if (this.width % 2 != 0) {
            // Example: 201 becomes 202; because Java's remainder keeps the sign, -3 gives -1 here
            // and becomes -2.
            this.width += 1;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;

        /* Odd values are rounded up to the next even value. */
        if (this.height % 2 != 0) {
            this.height += 1;
        }
    }

    public int getHeight() {
        return height;
    }
}
