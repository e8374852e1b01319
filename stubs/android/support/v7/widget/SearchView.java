// Stand-in for the support library's SearchView (not served as a plain jar): the framework SearchView with the obfuscated listeners.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    /** OnCloseListener: a() = onClose. */
    public interface b {
        boolean a();
    }

    /** OnQueryTextListener: a(query) = onQueryTextSubmit, b(text) = onQueryTextChange. */
    public interface c {
        boolean a(String query);

        boolean b(String newText);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** onActionViewExpanded */
    public void a() {
        onActionViewExpanded();
    }

    public void setOnCloseListener(final b listener) {
        setOnCloseListener(new OnCloseListener() {
            @Override
            public boolean onClose() {
                return listener.a();
            }
        });
    }

    public void setOnQueryTextListener(final c listener) {
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.a(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.b(newText);
            }
        });
    }
}
