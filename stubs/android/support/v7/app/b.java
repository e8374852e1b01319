// Stand-in for the support library's AlertDialog under its obfuscated name b, with its Builder a_2.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class b {
    private b() {
    }

    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        /** setTitle */
        public a_2 a(CharSequence title) {
            setTitle(title);
            return this;
        }

        /** setSingleChoiceItems */
        public a_2 a(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }
    }
}
