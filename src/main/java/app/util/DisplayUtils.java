/*
 * Resolves density-specific asset directories under the app's pictures folder and reports screen
 * facts. getIconPath and getSegmentPath read the device density and order the six standard density
 * buckets with densityBuckets. Each bucket is mapped through densityDirectory to a folder under an
 * icons or segments root. The first folder that exists on disk is joined with the requested
 * relative path. The remaining methods read display metrics, the configuration and a dp-to-pixel
 * factor through the application instance or its context.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import app.settings.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DisplayUtils {

    /**
     * Returns null when no bucket directory exists; only the directory is checked on disk, not the
     * requested file inside it.
     */
    public static String getIconPath(String iconPath) {
        String iconDir = findIconDir(getDensityDpi());
        return iconDir != null ? iconDir + "/" + iconPath : null;
    }

    public static String getSegmentPath(String segmentPath) {
        String imgDir = findSegmentDir(getDensityDpi());
        return imgDir != null ? imgDir + "/" + segmentPath : null;
    }

    /**
     * Returns the density buckets at or above the given density in ascending order,
     * followed by the lower buckets in descending order.
     */
    private static List<Integer> densityBuckets(int density) {
        // These values are the six DisplayMetrics constants handled in densityDirectory, so each
        // bucket maps to a folder name.
        List<Integer> buckets = new ArrayList<>();
        buckets.add(120);
        buckets.add(160);
        buckets.add(240);
        buckets.add(320);
        buckets.add(480);
        buckets.add(640);

        // This list is ordered.
        List<Integer> filteredBuckets = new ArrayList<>();
        // Example: density 300 yields 320, 480, 640, then 240, 160, 120, so the nearest higher
        // bucket is tried first and the lower ones are tried after all higher ones.
        for (int bucket : buckets) {
            if (bucket >= density) {
                filteredBuckets.add(bucket);
            }
        }
        // The descending pass appends the lower buckets nearest first.
        for (int b = buckets.size() - 1; b >= 0; b--) {
            if (buckets.get(b) < density) {
                filteredBuckets.add(buckets.get(b));
            }
        }

        return filteredBuckets;
    }

    public static int getDensityDpi() {
        DisplayMetrics metrics = SymeVexCFApp.getInstance().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // Fallback when densityDpi is not set: density is the scale factor relative to 160 dpi, so
        // 2.0 becomes 320.
        if (densityDpi <= 0) {
            densityDpi = (int) (metrics.density * 160.0f);
        }
        return densityDpi;
    }

    public static DisplayMetrics getWindowMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // getMetrics reports the area available to the app, which can be smaller than the physical
        // screen that getRealMetrics reports in getScreenDiagonalInches.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private static String findIconDir(int density) {
        List<Integer> buckets = densityBuckets(density);
        for (int bucket = 0; bucket < buckets.size(); bucket++) {
            String imgDir = iconDirFor(buckets.get(bucket));
            if (imgDir != null && new File(imgDir).exists()) {
                return imgDir;
            }
        }
        return null;
    }

    /**
     * root goes between the pictures directory path and the bucket folder name, so it needs a
     * slash at both ends; any value other than the six constants returns null.
     */
    private static String densityDirectory(int density, String root) {
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + root + "drawable-ldpi";
            case DisplayMetrics.DENSITY_DEFAULT:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + root + "drawable-mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + root + "drawable-hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + root + "drawable-xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + root + "drawable-xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + root + "drawable-xxxhdpi";
            default:
                return null;
        }
    }

    private static String iconDirFor(int densityDpi) {
        return densityDirectory(densityDpi, "/icons/");
    }

    private static String segmentDirFor(int densityDpi) {
        return densityDirectory(densityDpi, "/segments/");
    }

    public static float getScreenDiagonalInches() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            // Dividing each pixel count by the smaller axis dpi gives inches per axis; e.g.
            // 1080x1920 at 420 dpi gives about 2.57 and 4.57 inches, a diagonal of about 5.24.
            double x = dm.widthPixels / Math.min(dm.xdpi, dm.ydpi);
            double y = dm.heightPixels / Math.min(dm.xdpi, dm.ydpi);
            return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        } catch (Exception e) {
            AppLogger.error(e);
            return -1;
        }
    }

    private static String findSegmentDir(int density) {
        List<Integer> buckets = densityBuckets(density);
        for (int bucket = 0; bucket < buckets.size(); bucket++) {
            String imgDir = segmentDirFor(buckets.get(bucket));
            if (imgDir != null && new File(imgDir).exists()) {
                return imgDir;
            }
        }
        return null;
    }

    private static Configuration getConfiguration() {
        return getContext().getResources().getConfiguration();
    }

    private static Context getContext() {
        return SymeVexCFApp.getInstance().getApplicationContext();
    }

    public static int dpToPx(int dp) {
        // The cast truncates toward zero; e.g. at density 1.5, 10 dp gives 15 and 3 dp gives 4
        // (4.5 truncated).
        return (int) (dp * SymeVexCFApp.getInstance().getDisplayMetrics().density);
    }

    public static int getOrientation() {
        return getConfiguration().orientation;
    }

    public static boolean isTablet() {
        // Only the large and xlarge size classes count as tablets; small and normal layouts return
        // false.
        int size = getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE
                || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
