/*
 * Text field that can hand out its text both as a style object and as a rendered bitmap.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text entry whose text is drawn to a bitmap through TextStyle and TextBitmapRenderer
 */
public class WriteTextWidget extends EditText {
	private final TextStyle textInfo = new TextStyle();

	public WriteTextWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the style holding the typed text
	 */
	public TextStyle getTextInfo() {
		// The same style object is reused, so its text is refreshed on every call, and
		// getTextBitmap always renders what is typed now.
		textInfo.setText(getText().toString());
		return textInfo;
	}

	public Bitmap getTextBitmap() {
		return TextBitmapRenderer.renderText(getTextInfo());
	}
}
