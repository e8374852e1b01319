// Stand-in for the support library's ActionBar (not served as a plain jar): hands on to the framework ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayShowHomeEnabled */
    public void a(boolean show) {
        bar.setDisplayShowHomeEnabled(show);
    }

    /** setDisplayHomeAsUpEnabled: the up arrow, which the framework answers with onNavigateUp. */
    public void b(boolean up) {
        bar.setDisplayHomeAsUpEnabled(up);
    }
}
