/*
 * Keeps decoded bitmaps in a byte-limited LRU cache and loads them on a miss. Files are keyed by
 * absolute path and decoded with BitmapFactory. A plain name is first resolved in the content's
 * pictures folder, and only then looked up in the assets under the name itself. loadAsync runs the
 * same file load on the app thread pool and reports back on the main thread.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's in-memory bitmap cache (an LRU cache limited by bytes). Files are keyed by their absolute path; a
 * plain name is looked up in the pictures folder of the content, then in the assets.
 */
public class BitmapCache {
    private final Context context;
    private final LruCache<String, Bitmap> cache;
    /**
     * The handler is bound to the main looper, so callbacks reach the UI thread whichever thread
     * built the cache.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapCache(Context context, int maxBytes) {
        this.context = context;
        // LruCache rejects a maximum of zero or less, so a non-positive budget becomes 1 byte: it
        // holds nothing useful but does not throw.
        this.cache = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Each entry counts its pixel bytes; for example, a 100 x 100 ARGB_8888 bitmap
                // costs 40000 of maxBytes.
                return value.getByteCount();
            }
        };
    }

    public void put(String key, Bitmap bitmap) {
        // LruCache throws on null keys or values. Failed decodes, which pass null here, are
        // therefore not cached and get retried on the next load.
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public void clear() {
        cache.evictAll();
    }

    /** The cached bitmap of the file, without reading it. */
    public Bitmap getBitmap(File file) {
        return file == null ? null : get(file.getAbsolutePath());
    }

    /** The cached bitmap of the key, without reading anything. */
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    /** The bitmap of the file, decoded and cached on a miss; null if it cannot be read. */
    public Bitmap loadBitmap(File file) {
        if (file == null) {
            return null;
        }
        String key = file.getAbsolutePath();
        Bitmap bitmap = get(key);
        // A missing file returns null and is not cached, so it is looked up again once it appears.
        if (bitmap == null && file.exists()) {
            bitmap = BitmapFactory.decodeFile(key);
            put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The bitmap of a picture name: an absolute path, a file in the content's pictures folder or an asset; decoded
     * and cached on a miss.
     */
    public Bitmap loadBitmap(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Absolute paths skip the pictures folder and the assets.
        if (new File(name).isAbsolute()) {
            return loadBitmap(new File(name));
        }
        String path = StorageManager.INSTANCE.getPicturesPath(name);
        // When the pictures folder resolves the name, the assets are never tried, even if the file
        // there cannot be decoded.
        if (!TextUtils.isEmpty(path)) {
            return loadBitmap(new File(path));
        }
        Bitmap bitmap = get(name);
        if (bitmap == null) {
            // Assets are cached under the plain name rather than a path, so they never collide
            // with file entries.
            try (InputStream in = context.getAssets().open(name)) {
                bitmap = BitmapFactory.decodeStream(in);
                put(name, bitmap);
            } catch (IOException e) {
                AppLogger.info("no picture " + name);
            }
        }
        return bitmap;
    }

    /** Decodes the file into the cache off the main thread, then runs onLoaded on the main thread. */
    public void loadAsync(final File file, final Runnable onLoaded) {
        SymeVexCFApp.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadBitmap(file);
                // onLoaded is posted only after a successful decode; a missing or unreadable file
                // gives no callback.
                if (bitmap != null && onLoaded != null) {
                    mainHandler.post(onLoaded);
                }
            }
        });
    }
}
