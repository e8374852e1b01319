// Stand-in for Glide (its served 3.7.0 jar needs the support library's FragmentActivity, which is not served as a
// plain jar): hands on to com.squareup.picasso.Picasso (which shows a GIF's first frame).
package com.bumptech.glide;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public final class Glide {
    private final Picasso picasso;

    private Glide(Picasso picasso) {
        this.picasso = picasso;
    }

    /**
     * Glide ties requests made with an Activity to that activity's lifecycle, but here every call
     * shares Picasso's single instance, with no lifecycle.
     */
    public static Glide with(Context context) {
        return new Glide(Picasso.with(context));
    }

    /** A file path or a URL. */
    public DrawableTypeRequest load(String pathOrUrl) {
        return new DrawableTypeRequest(pathOrUrl.startsWith("/") ? picasso.load(new File(pathOrUrl)) : picasso.load(pathOrUrl));
    }

    public DrawableTypeRequest load(Uri uri) {
        return new DrawableTypeRequest(picasso.load(uri));
    }

    public static final class DrawableTypeRequest {
        private final RequestCreator request;

        DrawableTypeRequest(RequestCreator request) {
            this.request = request;
        }

        public void into(GlideDrawableImageViewTarget target) {
            request.into(target.view);
        }
    }
}
