/*
 * Shows a dialog that hosts a text widget inflated from a layout, with OK and cancel buttons.
 * Pressing OK passes the widget's rendered text bitmap to the caller's callback.
 */
package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import tr.com.ea.a.mm.R;

/**
 * The dialog to hold WriteTextWidget
 */
public class WriteTextDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private final WriteTextWidget widget;

	public interface BitmapCallback {
		void onBitmap(Bitmap bitmap);
	}

	BitmapCallback callback;

	/**
	 * @param context  Parent
	 * @param callBack The call back
	 */
	public WriteTextDialog(Context context, BitmapCallback callBack) {
		super(context, 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		callback = callBack;
		setButton(context.getString(R.string.ok), this);
		// A null listener means cancel only closes the dialog, without invoking the callback.
		setButton2(context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.write_text_dialog, null);
		setView(view);
		// The layout must contain a WriteTextWidget under this id, because onClick uses the widget
		// without a null check.
		widget = (WriteTextWidget) view.findViewById(R.id.writeTextWidget);
	}

	public void onClick(DialogInterface dialog, int which) {
		widget.clearFocus();
		// The callback fires only when one is set, a bitmap exists, and the text is not blank
		// after trimming. Otherwise OK just dismisses the dialog.
		if (callback != null && widget.getTextBitmap() != null && !TextUtils.isEmpty(widget.getTextInfo().getText().trim())) {
			callback.onBitmap(widget.getTextBitmap());
		}
	}

}
