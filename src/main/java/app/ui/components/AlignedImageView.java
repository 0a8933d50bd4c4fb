/*
 * Shows an image file scaled to the view's current size. onSizeChanged stores the new size and
 * posts updateTask to the view's Handler; scheduleUpdate posts it without a size change, and
 * cancelUpdate drops a pending run. The task finds a file for sourcePath, looks up a bitmap in the
 * app-wide cache under a key built from the file name and size, scales the file if nothing is
 * cached, then shows and caches the result. Removing pending callbacks before each post keeps at
 * most one run queued.
 */
package app.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.image.AlignmentX;
import app.ui.image.AlignmentY;
import app.ui.image.FitMode;
import app.ui.image.ImageScaler;
import app.util.AppUtils;

import app.util.StringUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.io.File;

public class AlignedImageView extends AppCompatImageView {
    
    /**
     * Created in the constructor with no looper given, so it binds to the constructing thread's
     * Looper. updateTask, and with it setImageBitmap, runs on that thread.
     */
    private final Handler handler;
    private final String sourcePath;
    String currentKey;
    int width;
    int height;
    private boolean bitmapLoaded;
    private long lastRunTime;
    private long lastPostTime;
    private FitMode fitMode = FitMode.FIT_X;
    private final  AlignmentX alignmentX = AlignmentX.CENTER_X;

    private AlignmentY alignmentY = AlignmentY.END_Y;
    private final Runnable updateTask=new Runnable() {

        @Override
        public void run() {
            lastRunTime = SystemClock.uptimeMillis();
            // Nothing happens until onSizeChanged has stored a positive size, so a scheduleUpdate
            // call made before layout has no effect.
            if (StringUtils.isEmpty(sourcePath) || height < 1 || width<1) return;

            // A file matched to the current width is preferred, and the plain file found for
            // sourcePath is the fallback.
            File source = AppUtils.findImageFile(sourcePath,width);
            if (source == null) {
                source = AppUtils.findFile(sourcePath);
            }
            if (source == null) return;

            // For example, a file "a.jpg" shown at 300x200 gives the key "a.jpg_300_200", so each
            // size gets its own cache entry.
            currentKey = source.getName()+"_"+width+"_"+height;

            Bitmap b = SymeVexCFApp.getInstance().getCachedBitmap(currentKey);
            if (b == null) {
                b = ImageScaler.loadScaled(source, width, height, fitMode, alignmentX, alignmentY,  true, false);
            }
            if (b != null) {
                setImageBitmap(b);
                SymeVexCFApp.getInstance().cacheBitmap(currentKey,b);
                bitmapLoaded=true;
            }
        }
    };


    public AlignedImageView(Context context,String sourcePath) {
        super(context);
        this.sourcePath=sourcePath;
        setScaleType(ImageView.ScaleType.CENTER);
        handler= new Handler();
    }

    public void scheduleUpdate() {
        handler.removeCallbacks(updateTask);
        lastPostTime = SystemClock.uptimeMillis();
        handler.post(updateTask);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An unchanged size returns early and leaves the shown bitmap alone. Zero sides and sides
        // above 10000 pixels are ignored as well, and the previous width and height are kept.
        if (this.width==w && this.height==h) return;
        if (w == 0 || h == 0) return;
        if (h > 10000 || w > 10000) return; // skip oversized dimensions
        bitmapLoaded=false;
        this.height=h;
        this.width=w;

        handler.removeCallbacks(updateTask);
        lastPostTime = SystemClock.uptimeMillis();
        handler.post(updateTask);
    }

    public void cancelUpdate() {
        handler.removeCallbacks(updateTask);
    }

    public void setAlignmentY(AlignmentY alignment) {
        this.alignmentY = alignment;
    }
}
