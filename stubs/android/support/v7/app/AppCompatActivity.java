// Stand-in for the support library's AppCompatActivity (not served as a plain jar): the framework Activity with its action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Unlike the support library's class, this extends Activity, not FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    /** The toolbar becomes the framework action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Null when the window has no action bar, as in the support library. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
