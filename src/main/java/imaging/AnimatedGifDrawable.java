/*
 * Frames are rendered into one reused bitmap. run(), scheduled through the host's
 * Drawable.Callback every 40 ms, derives the playback time from uptime, re-renders the bitmap when
 * the 40 ms slot changes and invalidates; draw() then scales that bitmap to the bounds. start()
 * and pause() keep the position across pauses by back-dating startTime. The Callback field is
 * separate from the host callback that scheduleSelf needs, and without a host nothing is
 * scheduled.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Plays a decoded GIF (android.graphics.Movie) frame by frame. A callback may replace each frame
 * bitmap and the intrinsic bounds (banners scale them to the display width), hears every frame
 * change and can stop the animation. Frames advance only between start() and pause().
 */
public class AnimatedGifDrawable extends Drawable implements Runnable {

    public interface Callback {
        void onFrameChanged(int frame);

        /** The bitmap to draw for the frame, or null to draw it as decoded. */
        Bitmap transformFrame(int frame, Bitmap currentFrame);

        /** The intrinsic bounds for the GIF size, or null to keep it. */
        Rect transformBounds(int width, int height);

        boolean isAnimationEnabled();
    }

    /** 25 frames per second. */
    private static final long FRAME_MS = 40;

    private final Movie movie;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frameBitmap;
    private Callback callback;
    private boolean running;
    private long startTime = -1;
    private long elapsedBeforePause;
    /**
     * Index of the current 40 ms slot within one run, not a GIF frame number.
     */
    private int frame;

    public AnimatedGifDrawable(Movie movie, Callback callback) {
        this.movie = movie;
        this.callback = callback;
        // At least 1x1, so createBitmap does not fail on a null or zero-size movie.
        int width = movie != null ? Math.max(1, movie.width()) : 1;
        int height = movie != null ? Math.max(1, movie.height()) : 1;
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        renderFrame(0);
    }

    public AnimatedGifDrawable(Movie movie) {
        this(movie, null);
    }

    public void setFrameCallback(Callback callback) {
        this.callback = callback;
        invalidateSelf();
    }

    /** One run through all frames, in ms (at least one frame). */
    public long getDuration() {
        // A duration of 0 or less is replaced, so the modulo in run() never divides by zero.
        return movie != null && movie.duration() > 0 ? movie.duration() : FRAME_MS;
    }

    public void start() {
        if (!running && frameBitmap != null) {
            running = true;
            // Back-dates startTime by the time already played: paused after 700 ms and resumed at
            // uptime 10000, startTime becomes 9300, so playback resumes at 700 ms.
            startTime = SystemClock.uptimeMillis() - elapsedBeforePause;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    public void pause() {
        if (running) {
            running = false;
            elapsedBeforePause = SystemClock.uptimeMillis() - startTime;
            unscheduleSelf(this);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Stops and frees the frame bitmap; the drawable draws nothing afterwards. */
    public void recycle() {
        // Pausing first removes any scheduled run before the bitmap is freed.
        pause();
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    @Override
    public void run() {
        if (!running || frameBitmap == null) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // With a 1000 ms GIF and 2530 ms elapsed, the position is 530 ms and the slot is 13; the
        // bitmap is re-rendered only when the slot differs from the last one.
        int next = (int) ((elapsed % getDuration()) / FRAME_MS);
        if (next != frame) {
            renderFrame(elapsed % getDuration());
            frame = next;
            if (callback != null) {
                callback.onFrameChanged(frame);
            }
            invalidateSelf();
        }
        // The callback can stop the looping by returning false, which pauses and keeps the
        // position.
        if (callback == null || callback.isAnimationEnabled()) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        } else {
            pause();
        }
    }

    private void renderFrame(long time) {
        if (movie == null || frameBitmap == null) {
            return;
        }
        // Clearing to transparent first keeps the previous frame from showing through transparent
        // pixels.
        frameBitmap.eraseColor(0);
        movie.setTime((int) time);
        movie.draw(new Canvas(frameBitmap), 0, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        if (frameBitmap == null) {
            return;
        }
        Bitmap toDraw = callback != null ? callback.transformFrame(frame, frameBitmap) : null;
        // The bitmap is stretched to fill getBounds(), whatever its own size.
        canvas.drawBitmap(toDraw != null ? toDraw : frameBitmap, null, getBounds(), paint);
    }

    private Rect intrinsicBounds() {
        int width = frameBitmap != null ? frameBitmap.getWidth() : 0;
        int height = frameBitmap != null ? frameBitmap.getHeight() : 0;
        // Only the width and height of the callback's Rect matter to the intrinsic size getters.
        Rect rect = callback != null ? callback.transformBounds(width, height) : null;
        return rect != null ? rect : new Rect(0, 0, width, height);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicBounds().height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since frames may hold transparent pixels and the alpha can be
        // changed.
        return PixelFormat.TRANSLUCENT;
    }
}
