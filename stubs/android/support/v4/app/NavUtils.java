// Stand-in for the support library's NavUtils (not served as a plain jar): goes up to the parent activity the manifest names.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public final class NavUtils {
    private NavUtils() {
    }

    /** An activity with no parent, or none in its task, just finishes. */
    public static void navigateUpFromSameTask(Activity activity) {
        Intent up = activity.getParentActivityIntent();
        // The support library throws IllegalArgumentException when the activity has no parent.
        if (up == null || !activity.navigateUpTo(up)) {
            activity.finish();
        }
    }
}
