package ui;

import android.widget.CheckBox;

/**
 * Check box looks: a "partial" check box (a folder whose children are only partly selected) is
 * drawn faded, a full one normally.
 */
public final class CheckBoxHelper {

    static final float PARTIAL_ALPHA = 0.5f;

    private CheckBoxHelper() {
    }

    public static void setFullStyle(CheckBox checkBox, boolean full) {
        checkBox.setAlpha(full ? 1f : PARTIAL_ALPHA);
    }
}
