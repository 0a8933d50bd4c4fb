/*
 * Loads an image file downscaled for a view in two decode passes. The first pass reads only the
 * size, scaleFor turns the fit mode into one factor, and a power-of-two sample size keeps the
 * second decode near the target before an exact scale. With crop the scaled image is drawn onto a
 * view-sized bitmap at an offset taken from the alignments; otherwise it is returned alone.
 */
package app.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;

public final class ImageScaler {

    private ImageScaler() {
    }

    /**
     * Decodes the file scaled by the fit mode to a width × height view. With crop the result is
     * exactly width × height, the image placed by the alignments and cut off where it overflows;
     * otherwise it is the scaled image alone. keepAlpha decodes ARGB_8888, else RGB_565. Null when
     * the file cannot be decoded.
     */
    public static Bitmap loadScaled(File file, int width, int height, FitMode fit, AlignmentX alignmentX,
                                    AlignmentY alignmentY, boolean crop, boolean keepAlpha) {
        if (file == null || width < 1 || height < 1) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            return null;
        }
        // One factor for both axes keeps the aspect ratio; a 400×200 image into a 100×100 view
        // gives 0.25 for FIT_X and FIT_INSIDE, and 0.5 for FIT_Y and FILL.
        float scale = scaleFor(fit, width, height, bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = keepAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        // the largest power of two that still leaves at least the target size
        int sample = 1;
        // Doubles while the next step still leaves at least the scaled size: a 4000-wide image at
        // scale 0.25 stops at 4, decoding 1000 wide.
        while (bounds.outWidth * scale * sample * 2 <= bounds.outWidth && bounds.outHeight * scale * sample * 2 <= bounds.outHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (source == null) {
            return null;
        }
        int scaledWidth = Math.max(1, Math.round(bounds.outWidth * scale));
        int scaledHeight = Math.max(1, Math.round(bounds.outHeight * scale));
        Bitmap result;
        if (crop) {
            result = Bitmap.createBitmap(width, height, options.inPreferredConfig);
            // Offsets go negative when the image overflows: a 200×100 image filling a 100×100 view
            // stays 200 wide and is centred at (100 − 200) / 2 = −50.
            float left = offset(alignmentX == AlignmentX.START_X, alignmentX == AlignmentX.END_X, width, scaledWidth);
            float top = offset(alignmentY == AlignmentY.START_Y, alignmentY == AlignmentY.END_Y, height, scaledHeight);
            new Canvas(result).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        } else {
            result = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        }
        // createScaledBitmap may hand back the source itself when no resize is needed, and that
        // bitmap must not be recycled.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    static float scaleFor(FitMode fit, int width, int height, int imageWidth, int imageHeight) {
        float sx = (float) width / imageWidth;
        float sy = (float) height / imageHeight;
        switch (fit) {
            case FIT_Y:
                return sy;
            case FIT_INSIDE:
                return Math.min(sx, sy);
            case FILL:
                return Math.max(sx, sy);
            case FIT_X:
            default:
                return sx;
        }
    }

    private static float offset(boolean start, boolean end, int viewSize, int imageSize) {
        if (start) {
            return 0;
        }
        if (end) {
            return viewSize - imageSize;
        }
        return (viewSize - imageSize) / 2f;
    }
}
