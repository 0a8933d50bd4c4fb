/*
 * Pairs a text with an optional alternate text. getDisplayText returns the alternate when it is
 * non-empty and the plain text otherwise.
 */
package app.ui.components;

import android.text.TextUtils;

public final class DisplayText {
    String text;
    String alternateText;

    public DisplayText(String text,String alternateText) {
        this.text = text;
        this.alternateText=alternateText;
    }

    /**
     * Wraps each string with no alternate, keeping order and length. A null array gives null, and
     * null elements become entries whose text is null.
     */
    public static DisplayText[] fromArray(String[] items) {
        DisplayText[] ret = null;
        if (items == null) return null;
        ret = new DisplayText[items.length];
        for (int i=0;i<items.length;i++) {
            ret[i]=new DisplayText(items[i]);
        }
        return ret;
    }
    public DisplayText(String text) {
        this(text,null);
    }
    public String getText() {
        return text;
    }
    public String getDisplayText() {
        return TextUtils.isEmpty(alternateText) ? text : alternateText;
    }
}
