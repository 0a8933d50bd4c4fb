/*
 * Image view that loads PNG, JPG or GIF files and plays GIFs through AnimatedGifDrawable, pausing
 * or starting them as its own visibility changes. While recycleOnDetach is on, it frees the
 * bitmaps of any drawable it replaces or holds at detach; with it off, the caller keeps ownership
 * of the drawables. With stripeScale on, decoding, each GIF frame and the frame bounds go through
 * the stripe functions of BitmapUtils.
 */
package de.teldatix.android.eyeguidecf.views;

import imaging.AnimatedGifDrawable;
import app.util.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;

/**
 * ImageView extended with support for animation (<i>gif</i>)
 */
public final class AnimatedFileImageView extends ImageView implements AnimatedGifDrawable.Callback {

    private boolean recycleOnDetach = true;
    private boolean stripeScale = false;

    public AnimatedFileImageView(Context context) {
        super(context);
    }

    public AnimatedFileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        recycleOnDetach = true;
        stripeScale = false;
    }

    public AnimatedFileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFrameChanged(int frame) {
    }

    /**
     * Called by the GIF drawable for each frame. Returns null while striping is off, otherwise the
     * striped frame.
     */
    @Override
    public Bitmap transformFrame(int frame, Bitmap currentFrame) {
        if (stripeScale)
            return BitmapUtils.stripeBitmap(currentFrame);
        return null;
    }

    /**
     * Same rule for bounds: null unless striping is on, otherwise the stripe rectangle of a
     * width-by-height rect at the origin.
     */
    @Override
    public Rect transformBounds(int width, int height) {
        if (stripeScale)
            return BitmapUtils.stripeRect(new Rect(0, 0, width, height));
        return null;
    }

    /**
     * Recycle any internal Bitmap's
     */
    public void recycle() {
        // The drawable is cleared through super before its bitmap is recycled, so the view no
        // longer references it, and this class's override, which would recycle again, is skipped.
        Drawable previous = getDrawable();
        super.setImageDrawable(null);
        if (previous instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) previous).getBitmap();
            if (b != null)
                b.recycle();
        } else if (previous instanceof AnimatedGifDrawable) {
            ((AnimatedGifDrawable) previous).recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (recycleOnDetach) {
            recycle();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Only this view's own visibility changes matter here, not an ancestor's.
        if (changedView.equals(this)) {
            switch (visibility) {
                case VISIBLE:
                    if (getDrawable() instanceof AnimatedGifDrawable) {
                        ((AnimatedGifDrawable) getDrawable()).start();
                    }
                    break;

                case INVISIBLE:
                case GONE:
                    if (getDrawable() instanceof AnimatedGifDrawable) {
                        ((AnimatedGifDrawable) getDrawable()).pause();
                    }
                    break;
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Order matters: pause the outgoing GIF, recycle the outgoing drawable if this view owns
        // it, hook this view into an incoming GIF, and start that GIF only if the view is visible.
        if (getDrawable() instanceof AnimatedGifDrawable) {
            ((AnimatedGifDrawable) getDrawable()).pause();
        }
        if (recycleOnDetach) {
            recycle();
        }

        if (drawable instanceof AnimatedGifDrawable) {
            ((AnimatedGifDrawable) drawable).setFrameCallback(this);
        }

        super.setImageDrawable(drawable);

        if (getDrawable() instanceof AnimatedGifDrawable && getVisibility() == View.VISIBLE) {
            ((AnimatedGifDrawable) getDrawable()).start();
        }
    }

    /**
     * Set an Image by file.
     *
     * @param file The file to load (support: <i>png, jpg, gif</i>)
     */
    public void setImageFile(File file) {
        // Lowercasing makes "PNG" match too; any other extension leaves the current image
        // unchanged.
        String extension = StorageManager.INSTANCE.getExtension(file).toLowerCase();
        if (extension.equals("jpg") || extension.equals("png")) {
            final Bitmap bitmap = stripeScale ? BitmapUtils.decodeStripedBitmap(file) : BitmapUtils.decodeBitmap(file);
            final Drawable drawable = new BitmapDrawable(SymeVexCFApp.getInstance().getResources(), bitmap);
            setImageDrawable(drawable);
        } else if (extension.equals("gif")) {
            // The GIF gets this view as its callback at construction, so striping applies to its
            // frames.
            final AnimatedGifDrawable animatedGif = new AnimatedGifDrawable(BitmapUtils.decodeGif(file), this);
            setImageDrawable(animatedGif);
        }
    }

    @Override
    public boolean isAnimationEnabled() {
        return true;
    }

    public void setRecycleOnDetach(boolean recycle) {
        recycleOnDetach = recycle;
    }

    public void setStripeScale(boolean stripeScale) {
        this.stripeScale = stripeScale;
    }

}
