package map.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class DrawUtils {

    private DrawUtils() {
    }

    public static int dpToPx(int dp, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static float spToPx(int sp, DisplayMetrics metrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /**
     * Colour from components in 0..1: argb(1, 1, 0, 0) is opaque red.
     */
    public static int argb(float alpha, float red, float green, float blue) {
        return Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255),
                Math.round(blue * 255));
    }

    /**
     * Shrinks the rectangle by the amount on every side, in place.
     */
    public static void inset(RectF rect, float amount) {
        rect.inset(amount, amount);
    }

    /**
     * Hands the line to the logger; without one nothing is logged.
     */
    public static void log(Logger logger, String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn into a new ARGB bitmap of
     * its intrinsic size (1 px where it has none). Null gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
