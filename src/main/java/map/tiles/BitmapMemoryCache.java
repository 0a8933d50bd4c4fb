/*
 * LRU cache of bitmaps under string keys; maxSize is measured in bytes because each entry weighs
 * its bitmap's allocation byte count.
 */
package map.tiles;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

final class BitmapMemoryCache extends androidx.collection.LruCache<String, Bitmap> {

    public BitmapMemoryCache(int maxSize) {
        super(maxSize);
    }

    @TargetApi(19)
    private static int allocationSize(Bitmap bitmap) {
        // A null bitmap weighs zero bytes.
        if (bitmap != null) {
            return bitmap.getAllocationByteCount();
        } else {
            return 0;
        }
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return allocationSize(bitmap);
    }
}
