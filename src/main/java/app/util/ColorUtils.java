/*
 * Treats a packed color as light when 0.3·red + 0.4·green + 0.3·blue exceeds 155.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {

    public static boolean isLightColor(int color) {
        final float sum = (Color.red(color) * 0.3f
                + Color.green(color) * 0.4f
                + Color.blue(color) * 0.3f);
        return sum > 155;
    }
}
