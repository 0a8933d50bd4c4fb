/*
 * Draws the view's image as a circle by turning the current drawable into a bitmap, wrapping it in
 * a clamped BitmapShader and filling a circle with a paint that uses that shader. Every image
 * setter calls loadBitmap, which feeds updateShader, while size and padding changes call
 * updateShader directly; it recomputes the centered square, the radius and the shader matrix
 * before invalidating. Calls that reach updateShader while the superclass constructor runs are
 * deferred through the ready and pendingSetup flags and replayed in initialize. When circular
 * drawing is disabled, the bitmap is dropped and plain ImageView drawing with the CENTER scale
 * type takes over.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An imageview with no rectangular boundaries
 */
public class CircleImageView extends AppCompatImageView {

	/**
	 * The only scale type setScaleType accepts; the shader matrix produces the center-crop result
	 * itself.
	 */
	private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;

	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	private final RectF				drawableRect	= new RectF();

	/**
	 * False until initialize runs at the end of the constructor; updateShader does no work before
	 * then.
	 */
	private boolean					ready;

	/**
	 * Set when updateShader was asked to run before ready; initialize then performs that one
	 * deferred update.
	 */
	private boolean					pendingSetup;

	private int						bitmapWidth;

	private int						bitmapHeight;

	private Bitmap					bitmap;

	private float					radius;

	private final Paint				paint			= new Paint();

	private BitmapShader			shader;

	private final Matrix			shaderMatrix	= new Matrix();

	private ColorFilter				colorFilter;

	/**
	 * When true, onDraw uses the normal ImageView drawing and no bitmap is kept.
	 */
	private boolean disableCircularTransformation;

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initialize();
	}

	private void initialize() {

		// Calls super directly because this class's setScaleType only checks the value and never
		// applies it.
		super.setScaleType(SCALE_TYPE);
		ready = true;

		// Image setters can run inside the superclass constructor, before this point, so their
		// shader update is replayed here once the fields exist.
		if (pendingSetup) {
			updateShader();
			pendingSetup = false;
		}
	}

	private void updatePaintColorFilter() {
		// the paint is not yet created while the super constructor runs
		if (paint != null) {
			paint.setColorFilter(colorFilter);
		}
	}

	/**
	 * Builds the largest square that fits the padded content area, centered in it; e.g. a 120x100
	 * view without padding gives size 100, left 10, top 0.
	 */
	private RectF calculateDrawableRect() {

		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

		int size = Math.min(contentWidth, contentHeight);

		float left = getPaddingLeft() + (contentWidth - size) / 2f;
		float topf = getPaddingTop() + (contentHeight - size) / 2f;

		return new RectF(left, topf, left + size, topf + size);
	}

	@Override
	public ImageView.ScaleType getScaleType() {
		// CENTER is reported while the circle is disabled, so the plain ImageView draws the image
		// unscaled and centered.
		return disableCircularTransformation ? ImageView.ScaleType.CENTER : SCALE_TYPE;
	}

	@Override
	public ColorFilter getColorFilter() {
		return colorFilter;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (disableCircularTransformation) {
			super.onDraw(canvas);
			return;
		}

		// With no usable bitmap (none set, or conversion failed) the view stays blank.
		if (bitmap == null) {
			return;
		}

		// The paint's shader maps the bitmap into drawableRect, so filling this circle paints only
		// the circular part of the image.
		canvas.drawCircle(drawableRect.centerX(), drawableRect.centerY(), radius, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateShader();
	}

	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		// Only false is tolerated, and it is not forwarded to the superclass.
		if (adjustViewBounds) {
			throw new IllegalArgumentException("adjustViewBounds not supported.");
		}
	}

	public void setDisableCircularTransformation(boolean disable) {

		if (disableCircularTransformation == disable) {
			return;
		}

		disableCircularTransformation = disable;
		super.setScaleType(getScaleType());

		loadBitmap();
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		// This is an identity comparison: the same filter instance is ignored, but a new, equal
		// one is still applied.
		if (filter == colorFilter) {
			return;
		}

		colorFilter = filter;
		updatePaintColorFilter();
		invalidate();
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {

		if (drawable == null) {
			return null;
		}

		// A BitmapDrawable's own bitmap is used without redrawing it.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap();
		}

		try {
			Bitmap bitmap;

			// A ColorDrawable is one flat colour, so a 2x2 bitmap is enough; the shader scaling
			// stretches it over the circle.
			if (drawable instanceof ColorDrawable) {
				bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
			} else {
				// Other drawables are rendered at their intrinsic size; a non-positive size makes
				// createBitmap throw, which is caught here and yields null.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
			}

			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void loadBitmap() {

		if (disableCircularTransformation) {
			bitmap = null;
		}
		else {
			bitmap = getBitmapFromDrawable(getDrawable());
		}

		updateShader();
	}

	private void updateShader() {
		if (!ready) {
			pendingSetup = true;
			return;
		}

		// With no size yet (both dimensions zero), the update waits for onSizeChanged.
		if (getWidth() == 0 && getHeight() == 0) {
			return;
		}

		// Invalidates anyway so that a removed image disappears from the screen.
		if (bitmap == null) {
			invalidate();
			return;
		}

		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		paint.setAntiAlias(true);
		paint.setShader(shader);

		bitmapHeight = bitmap.getHeight();
		bitmapWidth = bitmap.getWidth();

		drawableRect.set(calculateDrawableRect());
		// Half the square's side, so the circle touches the edges of the square.
		radius = Math.min(drawableRect.height() / 2f, drawableRect.width() / 2f);

		// Re-applied here because the paint did not exist yet if setColorFilter ran during the
		// superclass constructor.
		updatePaintColorFilter();
		updateShaderMatrix();
		invalidate();
	}

	// scales the bitmap to cover the drawable rect and centers it
	private void updateShaderMatrix() {

		float scale;
		float dx = 0;
		float dy = 0;

		// Resets to identity so that scale and translation do not pile up over repeated updates.
		shaderMatrix.set(null);

		// Compares aspect ratios by cross-multiplying. A bitmap that is relatively wider than the
		// rect is scaled to the rect's height and shifted sideways; otherwise it is scaled to the
		// width and shifted vertically. E.g. a 200x100 bitmap in a 100x100 rect gives scale 1 and
		// dx -50, cropping 50 pixels from each side.
		if (bitmapWidth * drawableRect.height() > drawableRect.width() * bitmapHeight) {
			scale = drawableRect.height() / (float)bitmapHeight;
			dx = (drawableRect.width() - bitmapWidth * scale) * 0.5f;
		} else {
			scale = drawableRect.width() / (float)bitmapWidth;
			dy = (drawableRect.height() - bitmapHeight * scale) * 0.5f;
		}

		shaderMatrix.setScale(scale, scale);
		// Offsets are rounded to whole pixels, then moved to the rect's origin, which includes the
		// padding.
		shaderMatrix.postTranslate((int)(dx + 0.5f) + drawableRect.left, (int)(dy + 0.5f) + drawableRect.top);

		shader.setLocalMatrix(shaderMatrix);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The superclass stores the image first, so getDrawable inside loadBitmap sees the new
		// image.
		loadBitmap();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		loadBitmap();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		loadBitmap();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		loadBitmap();
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		// Padding changes the content area and therefore the square and the circle.
		updateShader();
	}

	@Override
	public void setPaddingRelative(int start, int top, int end, int bottom) {
		super.setPaddingRelative(start, top, end, bottom);
		updateShader();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// Any other scale type throws; CENTER_CROP is accepted but not forwarded, since initialize
		// already set it.
		if (scaleType != SCALE_TYPE) {
			throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
		}
	}
}
