// Stand-in for ExoPlayer's ExtractorMediaSource under its obfuscated name g (video renderer, not served): the media at a Uri.
package com.google.android.exoplayer2.h;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.android.exoplayer2.k.h;

public class g implements j {
    private final Uri uri;

    g(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long durationMs(Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** ExtractorMediaSource.Factory */
    public static class a_2 {

        public a_2(h.a_2 dataSourceFactory) {
        }

        /** createMediaSource */
        public g a(Uri uri) {
            return new g(uri);
        }
    }
}
