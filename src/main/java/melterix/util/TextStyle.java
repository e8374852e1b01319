/*
 * Holds the text and formatting that TextBitmapRenderer reads to draw a text sticker, defaulting
 * to empty text, a transparent background, no underline, bold or italic, the default font and
 * color, and start alignment.
 */
package melterix.util;

import android.graphics.Color;
import android.text.Layout;

/** Render edilecek text ile ilgili bilgiler. */
public class TextStyle {
    /**
     * Read when each instance is created, so changing it affects only styles made afterwards.
     */
    public static String defaultFont = "Roboto-Regular";

    static int defaultColor = Color.parseColor("#FF7F00");

    /**
     * Empty by default; setText stores a trimmed copy.
     */
    String text = "";
    /**
     * Color.TRANSPARENT means no background.
     */
    int backgroundColor = Color.TRANSPARENT;
    boolean underline = false;
    boolean bold = false;
    boolean italic = false;
    /**
     * A system font file name without the .ttf extension, because the renderer builds the file
     * path from it.
     */
    String font = defaultFont;
    int color = defaultColor;
    Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    
    public String getText() {
        return this.text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }
    
    public void setText(String text) {
        // Leading and trailing whitespace, blank lines included, is removed, so the rendered
        // bitmap has no empty first or last line; a null argument throws NullPointerException.
        this.text = text.trim();
    }
    
    public void setUnderline(boolean underline) {
        this.underline = underline;
    }
    
    public String getFont() {
        return font;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
        
    public void setFont(String font) {
        this.font = font;
    }
    
    public void setBold(boolean bold) {
        this.bold = bold;
    }
    
    public int getColor() {
        return color;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }
        
    public Layout.Alignment getAlignment() {
        return this.alignment;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    public boolean isUnderline() {
        return underline;
    }
              
    public boolean isBold() {
        return bold;
    }
    
    public boolean isItalic() {
        return italic;
    }
}
