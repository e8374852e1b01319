// Stand-in for Glide under its obfuscated name e_2: hands on to com.squareup.picasso.Picasso (which shows a GIF's first frame).
package com.b.a;

import android.content.Context;
import android.net.Uri;

import com.b.a.h.b.b;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public final class e_2 {
    private final Picasso picasso;

    private e_2(Picasso picasso) {
        this.picasso = picasso;
    }

    /** with */
    public static e_2 a(Context context) {
        return new e_2(Picasso.with(context));
    }

    /** load: a file path or a URL. */
    public Load a(String pathOrUrl) {
        return new Load(pathOrUrl.startsWith("/") ? picasso.load(new File(pathOrUrl)) : picasso.load(pathOrUrl));
    }

    /** load */
    public Load a(Uri uri) {
        return new Load(picasso.load(uri));
    }

    /** DrawableTypeRequest */
    public static final class Load {
        private final RequestCreator request;

        Load(RequestCreator request) {
            this.request = request;
        }

        /** into */
        public void a(b target) {
            request.into(target.view);
        }
    }
}
