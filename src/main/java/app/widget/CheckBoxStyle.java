/*
 * Static helper that dims or restores a check box's button drawable through its alpha.
 */
package app.widget;

import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

import androidx.core.widget.CompoundButtonCompat;

/**
 * The look of a theme check box whose subtree is only partly selected: the box's mark is drawn
 * at half strength until the selection is full again.
 */
public final class CheckBoxStyle {

    private static final int FULL_ALPHA = 255;
    private static final int PARTIAL_ALPHA = 128;

    private CheckBoxStyle() {
    }

    public static void setFullSelection(CheckBox checkBox, boolean full) {
        Drawable button = CompoundButtonCompat.getButtonDrawable(checkBox);
        if (button != null) {
            // mutate gives this box its own drawable state, so the alpha change does not dim other
            // views sharing the drawable, and invalidate redraws the box. A box without a button
            // drawable is left unchanged.
            button.mutate().setAlpha(full ? FULL_ALPHA : PARTIAL_ALPHA);
            checkBox.invalidate();
        }
    }
}
