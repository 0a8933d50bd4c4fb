/*
 * FrameLayout that draws a blurred copy of a separate source view behind its own children. The
 * source is drawn into an offscreen bitmap the size of this layout, blurred in place with
 * RenderScript's intrinsic blur, and painted before the children. A pre-draw listener on the
 * source refreshes the blur whenever the source is about to draw. The RenderScript objects live
 * from construction or attach until detach, when all of them are destroyed.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Produces a blurred version of an underlying view.
 */
public class BlurredLayout extends FrameLayout {
    private Bitmap blurBitmap;
    private Canvas blurCanvas;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;
    private Allocation allocation;
    private float blurRadius = 20.0f;
    private WeakReference<View> sourceRef;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int bitmapWidth = -1;
    private int bitmapHeight = -1;

    public BlurredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initRenderScript();
    }

    /**
     * Blur image.
     */
    private Bitmap blur(Bitmap bitmap) {
        final Allocation input = Allocation.createFromBitmap(renderScript, bitmap);

        // The output allocation is reused while the bitmap size stays the same; the -1 sizes force
        // a new one at first use and after detach.
        if (!sizeMatches(bitmap)) {
            if (allocation != null)
                allocation.destroy();
            allocation = Allocation.createTyped(renderScript, input.getType());
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        blurScript.setRadius(blurRadius);
        blurScript.setInput(input);
        blurScript.forEach(allocation);
        // The result is copied back into the same bitmap, so the returned bitmap is the argument
        // itself.
        allocation.copyTo(bitmap);
        input.destroy();
        return bitmap;
    }

    private void initRenderScript() {
        renderScript = RenderScript.create(getContext().getApplicationContext());
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    /**
     * Redraws the blurBitmap.
     */
    public void refreshBlur() {
        if (blurCanvas != null && sourceRef != null && sourceRef.get() != null) {
            sourceRef.get().draw(blurCanvas);
            blurBitmap = blur(blurBitmap);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Skips drawing when the source renders into the blur canvas, which happens if this layout
        // sits inside the source, so the layout never draws itself into its own blur.
        if (canvas == blurCanvas)
            return;
        refreshBlur();
        canvas.drawBitmap(blurBitmap, 0, 0, paint);
        super.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // initRenderScript recreates both the context and the blur script that detach destroyed.
        if (renderScript == null)
            initRenderScript();
        // The listener is registered only if the source was set before attachment.
        if (sourceRef != null && sourceRef.get() != null)
            sourceRef.get().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sourceRef != null && sourceRef.get() != null)
            sourceRef.get().getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        if (allocation != null) {
            allocation.destroy();
            allocation = null;
        }
        bitmapWidth = -1;
        bitmapHeight = -1;
        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap and canvas are made for each nonzero size. setWillNotDraw(false) makes the
        // layout's draw run even without a background.
        if (w > 0 && h > 0) {
            blurBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            blurCanvas = new Canvas(blurBitmap);
            setWillNotDraw(false);
        }
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            refreshBlur();
            return true;
        }
    };

    private boolean sizeMatches(Bitmap bitmap) {
        return bitmap.getHeight() == bitmapHeight && bitmap.getWidth() == bitmapWidth;
    }

    public void setBlurRadius(float radius) {
        this.blurRadius = radius;
    }

    /**
     * Blurred view generated from this view
     */
    public void setSourceView(View view) {
        // Held weakly, so this layout does not keep the source alive; once the source is
        // collected, refreshes stop.
        this.sourceRef = new WeakReference<>(view);
    }
}
