// Stand-in for Glide's GlideDrawableImageViewTarget: the ImageView that com.bumptech.glide.Glide loads into.
package com.bumptech.glide.request.target;

import android.widget.ImageView;

public class GlideDrawableImageViewTarget {
    public final ImageView view;

    public GlideDrawableImageViewTarget(ImageView view) {
        this.view = view;
    }
}
