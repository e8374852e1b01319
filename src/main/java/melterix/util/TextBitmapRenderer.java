/*
 * Draws a TextStyle's text into a new ARGB bitmap sized to fit it. The widest line, measured at
 * 120 px text size, plus 100 px sets the width, and a StaticLayout wrapped at that width sets the
 * height. The background color fills the bitmap before the text is drawn, with 50 px side padding
 * for start- and end-aligned text. The font is loaded by name from the system fonts directory.
 */
package melterix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;

/** Render edilen textler bitmap olarak döner. */
public class TextBitmapRenderer {
    /** Text ayarları sonucunda text çizilerek bitmap döner. */
    public static Bitmap renderText(TextStyle textStyle) {
        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setUnderlineText(textStyle.isUnderline());
        textPaint.setFakeBoldText(textStyle.isBold());

        if (textStyle.isItalic()) {
            // A negative skew slants glyphs rightward to make them look italic.
            textPaint.setTextSkewX(-0.25f);
        }

        textPaint.setTextSize(120);
        try {
            // If the font file is missing or unreadable the paint keeps its default typeface,
            // because the exception is swallowed.
            Typeface typeFace = Typeface.createFromFile(fontPath(textStyle.getFont()));
            textPaint.setTypeface(typeFace);
        } catch (Exception e) {
            // EXCEPTION YOK
        }

        textPaint.setColor(textStyle.getColor());

        // Lines split as BufferedReader.readLine splits them, on \n, \r or \r\n, and the widest
        // one decides the bitmap width.
        BufferedReader reader = new BufferedReader(new CharArrayReader(textStyle.getText().toCharArray()));
        String line;
        int maxWidth = 0;
        try {
            while ((line = reader.readLine()) != null) {
                int tmp = Float.valueOf(textPaint.measureText(line)).intValue();
                if (tmp > maxWidth) {
                    maxWidth = tmp;
                }
            }
        } catch (IOException e) {
            maxWidth = Float.valueOf(textPaint.measureText(textStyle.getText())).intValue();
        }

        // Example: if the widest line measures 300 px, the bitmap is 400 px wide and left-aligned
        // text spans x 50 to 350.
        int bmpWidth = maxWidth + 100 /* 50px padding at both sides */;
        int bmpHeight;

        // The layout is exactly as wide as the bitmap, with spacing multiplier 1 and no extra, so
        // the height is just what the wrapped lines need.
        StaticLayout sl = new StaticLayout(textStyle.getText(), textPaint, bmpWidth, textStyle.getAlignment(), 1f, 0f, false);
        bmpHeight = sl.getHeight();

        Bitmap src = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);

        Paint p = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        p.setColor(textStyle.getBackgroundColor());
        canvas.drawPaint(p);

        canvas.save();

        // With the layout as wide as the bitmap, start-aligned text would touch the left edge and
        // end-aligned text the right one, so a 50 px shift puts the padding on the aligned side;
        // centered text needs no shift.
        if (textStyle.getAlignment().equals(Layout.Alignment.ALIGN_NORMAL)) {
            canvas.translate(50, 0);
        } else if (textStyle.getAlignment().equals(Layout.Alignment.ALIGN_OPPOSITE)) {
            canvas.translate(-50, 0);
        } else {
            canvas.translate(0, 0);
        }

        sl.draw(canvas);
        canvas.restore();

        return src;
    }

    /** Path of a system font file. */
    private static String fontPath(String name) {
        // Example: Roboto-Regular maps to /system/fonts/Roboto-Regular.ttf.
        return "/system/fonts/" + name + ".ttf";
    }
}
