// Stand-in for the support library's NotificationCompat under its obfuscated name z: its Builder c hands on to Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public final class z {
    private z() {
    }

    public static class c {
        private final Notification.Builder builder;

        public c(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setOngoing */
        public c a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setAutoCancel */
        public c b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setSmallIcon */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setDefaults */
        public c b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setPriority */
        public c d(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setLargeIcon */
        public c a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** setContentTitle */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setTicker */
        public c c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** setChannelId */
        public c a(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        /** setContentIntent */
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setSound */
        public c a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** setProgress */
        public c a(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }
}
