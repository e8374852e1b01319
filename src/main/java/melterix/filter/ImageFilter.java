package melterix.filter;

import android.graphics.Bitmap;

public abstract class ImageFilter {

    /**
     * Subclasses treat 50 as neutral. No range is enforced on strength.
     */
    protected int strength = 50;

    public abstract Bitmap apply(Bitmap bitmap);

    public void setStrength(int value) {
        this.strength = value;
    }

    public int getStrength() {
        return this.strength;
    }

}
