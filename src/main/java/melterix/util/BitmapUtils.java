package melterix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class BitmapUtils {

    /**
     * Always draws into a new bitmap, even when the size is unchanged: callers recycle the result
     * while the source stays in use.
     */
    public static Bitmap resize(Bitmap source, int width, int height) {
        Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(resized).drawBitmap(source, null, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return resized;
    }

    /**
     * Downloads and decodes a picture; null when that fails. Callers are on the UI thread, where
     * Android forbids network access, so the download runs on a worker thread and this waits for
     * it.
     */
    public static Bitmap loadFromUrl(final String url) {
        FutureTask<Bitmap> download = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(download).start();
        try {
            return download.get();
        } catch (Exception e) {
            return null;
        }
    }

}
