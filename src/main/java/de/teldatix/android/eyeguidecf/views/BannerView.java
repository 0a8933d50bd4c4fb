/*
 * Rotating banner that switches between two AnimatedFileImageView children with fades, cycling
 * through the drawables decoded by setImages. A Rotator posted on a Handler advances the index,
 * loads the next drawable into the hidden child and calls showNext. When the fade-in ends, it
 * posts itself again after rotationDelay, so one rotation is pending at a time. Rotation runs only
 * with more than one image, while visible and with animation enabled. The banner owns the decoded
 * drawables and recycles them when new images are set.
 */
package de.teldatix.android.eyeguidecf.views;

import imaging.AnimatedGifDrawable;
import app.util.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import app.settings.AppLogger;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class BannerView extends ViewSwitcher {
    private Handler handler;

    private Rotator rotator;

    private int lastVisibility;
    private boolean running;
    private boolean animationDisabled;
    private long rotationDelay; // in MS's

    private int currentIndex; // 0 based index
    private int imageCount;

    Animation inAnimation;
    Animation outAnimation;

    Drawable[] drawables;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Acts only on a real change of state and with at least two images. While animation is
     * disabled, any start request becomes a stop; a change of that flag takes effect on the next
     * call.
     */
    private void setRunning(boolean startOrStop) {
        if (animationDisabled)
            startOrStop = false;
        if (running != startOrStop && imageCount > 1) {
            if (startOrStop) {
                handler.postDelayed(rotator, rotationDelay);
            } else {
                handler.removeCallbacks(rotator);
            }
            running = startOrStop;
        }
    }

    private void init() {
        lastVisibility = getVisibility();
        handler = new Handler();
        imageCount = 0;
        currentIndex = 0;
        drawables = null;
        rotator = new Rotator();
        // The config value is in seconds, defaulting to ten days, and is scaled to milliseconds: 5
        // becomes 5000.
        rotationDelay = Math.round(SymeVexCFApp.getInstance().getConfig().getLong("bannerRotationTime", TimeUnit.DAYS.toSeconds(10)) * TimeUnit.SECONDS.toMillis(1));
        // create animations
        inAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        // Both animations report to the rotator, which reacts only to the end of the fade-in.
        inAnimation.setAnimationListener(rotator);
        outAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        outAnimation.setAnimationListener(rotator);
        setInAnimation(inAnimation);
        setOutAnimation(outAnimation);
        // create the ImageViews
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i <= 1; ++i) {
            AnimatedFileImageView newImage = new AnimatedFileImageView(getContext());
            // Children must not recycle on their own, because the same drawables are shown again
            // on later rotations; they are freed in recycleDrawables instead.
            newImage.setRecycleOnDetach(false);
            newImage.setStripeScale(true);
            addView(newImage, params);
        }
    }

    /**
     * Stops rotation and empties both children before recycling, so no child still shows a
     * recycled bitmap.
     */
    private void recycleDrawables() {
        setRunning(false);
        if (drawables != null) {
            for (int i = 0; i < getChildCount(); ++i) {
                recycleView(getChildAt(i));
            }
            for (Drawable d : drawables) {
                if (d != null) {
                    if (d instanceof BitmapDrawable) {
                        Bitmap b = ((BitmapDrawable) d).getBitmap();
                        if (b != null)
                            b.recycle();
                    } else if (d instanceof AnimatedGifDrawable) {
                        ((AnimatedGifDrawable) d).recycle();
                    }
                }
            }
        }
    }

    /**
     * Clears an ImageView child and returns its old drawable; other views give null.
     */
    private Drawable recycleView(View v) {
        Drawable oldDrawable = null;
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            oldDrawable = iv.getDrawable();
            iv.setImageDrawable(null);
        }
        return oldDrawable;
    }

    private final class Rotator implements Runnable, Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation.equals(BannerView.this.inAnimation)) {
                if (((ImageView) BannerView.this.getCurrentView()).getDrawable() instanceof AnimatedGifDrawable) {
                    ((AnimatedGifDrawable) ((ImageView) BannerView.this.getCurrentView()).getDrawable()).start();
                }
                // Rescheduling after the fade-in measures each delay from the end of a transition.
                if (running) {
                    handler.postDelayed(Rotator.this, rotationDelay);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void run() {
            if (running) {
                if (((ImageView) BannerView.this.getCurrentView()).getDrawable() instanceof AnimatedGifDrawable) {
                    ((AnimatedGifDrawable) ((ImageView) BannerView.this.getCurrentView()).getDrawable()).pause();
                }
                // Wraps to 0 after the last image: with 3 images, index 2 becomes 0.
                BannerView.this.currentIndex = (BannerView.this.currentIndex + 1 >= imageCount) ? 0 : BannerView.this.currentIndex + 1;
                ImageView nextView = (ImageView) BannerView.this.getNextView();
                nextView.setImageDrawable(drawables[currentIndex]);
                showNext();
            }
        }

    }

    /**
     * Decodes each file into the drawable at the same position. A null file, or an extension other
     * than jpg, png or gif, stops with false and leaves imageCount at 0, so rotation cannot start.
     * index must lie within files and picks the first image shown.
     */
    public boolean setImages(File[] files, int index) {
        recycleDrawables();
        imageCount = 0;
        drawables = new Drawable[files.length];
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file != null) {
                final String extension = StorageManager.INSTANCE.getExtension(file).toLowerCase();
                if (extension.equals("jpg") || extension.equals("png")) {
                    final Bitmap bitmap = BitmapUtils.decodeStripedBitmap(file);
                    drawables[i] = new BitmapDrawable(SymeVexCFApp.getInstance().getResources(), bitmap);
                } else if (extension.equals("gif")) {
                    drawables[i] = new AnimatedGifDrawable(BitmapUtils.decodeGif(file));
                } else {
                    AppLogger.info(BannerView.class, "Invalid file extension.");
                    return false;
                }
            } else {
                AppLogger.info(BannerView.class, "file is null");
                return false;
            }
        }
        // Set only after every file has decoded.
        imageCount = files.length;
        currentIndex = index;

        ImageView imageView = (ImageView) getCurrentView();
        imageView.setImageDrawable(drawables[index]);

        if (getVisibility() == View.VISIBLE) {
            setRunning(true);
        }
        return true;
    }

    /**
     * Cancels any pending rotation and advances at once. Nothing happens unless rotation is
     * running, and the next rotation is scheduled when the fade-in ends.
     */
    public void showNextNow() {
        handler.removeCallbacks(rotator);
        rotator.run();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (changedView.equals(this)) {
            // Repeated reports of the same visibility are ignored.
            if (lastVisibility == visibility)
                return;
            if (visibility == View.VISIBLE) {
                setRunning(true);
            } else {
                setRunning(false);
            }
            lastVisibility = visibility;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isAnimationDisabled() {
        return animationDisabled;
    }

    public void setAnimationDisabled(boolean animationDisabled) {
        this.animationDisabled = animationDisabled;
    }

}
