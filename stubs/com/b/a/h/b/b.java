// Stand-in for Glide's GlideDrawableImageViewTarget under its obfuscated name b: the ImageView that com.b.a.e_2 loads into.
package com.b.a.h.b;

import android.widget.ImageView;

public class b {
    public final ImageView view;

    public b(ImageView view) {
        this.view = view;
    }
}
