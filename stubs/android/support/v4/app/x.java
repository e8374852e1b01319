// Stand-in for the support library's NavUtils under its obfuscated name x: goes up to the parent activity the manifest names.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public final class x {
    private x() {
    }

    /** navigateUpFromSameTask; an activity with no parent, or none in its task, just finishes. */
    public static void a(Activity activity) {
        Intent up = activity.getParentActivityIntent();
        if (up == null || !activity.navigateUpTo(up)) {
            activity.finish();
        }
    }
}
