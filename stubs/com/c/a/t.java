// Stand-in for Picasso under its obfuscated name t: hands on to com.squareup.picasso.Picasso.
package com.c.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** with */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** load */
    public Load a(String path) {
        return new Load(picasso.load(path));
    }

    /** RequestCreator */
    public static final class Load {
        private final RequestCreator request;

        Load(RequestCreator request) {
            this.request = request;
        }

        /** resize */
        public Load a(int width, int height) {
            request.resize(width, height);
            return this;
        }

        /** into */
        public void a(ImageView target) {
            request.into(target);
        }
    }
}
