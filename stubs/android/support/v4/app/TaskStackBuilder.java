// Stand-in for the support library's TaskStackBuilder (not served as a plain jar): hands on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(android.app.TaskStackBuilder stack) {
        this.stack = stack;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
    }

    public TaskStackBuilder addParentStack(Class<?> activity) {
        stack.addParentStack(activity);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent next) {
        stack.addNextIntent(next);
        return this;
    }

    /** Since Android 12 one of FLAG_IMMUTABLE/FLAG_MUTABLE must be given, so immutable is added when neither is. */
    public PendingIntent getPendingIntent(int requestCode, int flags) {
        // The support library hands the flags on unchanged, but here a PendingIntent asked for
        // without either flag comes out immutable.
        if ((flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return stack.getPendingIntent(requestCode, flags);
    }
}
