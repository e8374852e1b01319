// Stand-in for the support library's TaskStackBuilder under its obfuscated name ah: hands on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public final class ah {
    private final TaskStackBuilder stack;

    private ah(TaskStackBuilder stack) {
        this.stack = stack;
    }

    /** create */
    public static ah a(Context context) {
        return new ah(TaskStackBuilder.create(context));
    }

    /** addParentStack */
    public ah a(Class<?> activity) {
        stack.addParentStack(activity);
        return this;
    }

    /** addNextIntent */
    public ah a(Intent next) {
        stack.addNextIntent(next);
        return this;
    }

    /** getPendingIntent; since Android 12 one of FLAG_IMMUTABLE/FLAG_MUTABLE must be given, so immutable is added when neither is. */
    public PendingIntent a(int requestCode, int flags) {
        if ((flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return stack.getPendingIntent(requestCode, flags);
    }
}
