/*
 * Supplies thumbnail ImageViews for a Gallery from a list of image file paths. Each bitmap is
 * decoded at reduced resolution and kept in a path-keyed cache of soft references. It is then
 * rotated according to its EXIF orientation and scaled through an image matrix to fit a 200dp
 * square. Files that cannot be decoded fall back to the splash drawable.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import map.util.DrawUtils;
import app.settings.AppLogger;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class ImageGalleryAdapter extends BaseAdapter {

	private final BitmapFactory.Options decodeOptions;
	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure; a cleared
	 * entry is simply decoded again on the next getView.
	 */
	private final LinkedHashMap<String, SoftReference<Bitmap>> bitmapCache = new LinkedHashMap<>();
	private final String[] paths;

	public ImageGalleryAdapter(String[] imagePaths) {
		decodeOptions = new BitmapFactory.Options();

		if (imagePaths != null) {
			this.paths = imagePaths;
		} else {
			this.paths = new String[0];
		}

		decodeOptions.inPurgeable = true;
		decodeOptions.inInputShareable = true;
		// A sample size of 4 decodes a quarter of the width and height, so a 4000x3000 photo
		// becomes 1000x750.
		decodeOptions.inSampleSize = 4;
	}

	@Override
	public int getCount() {
		return paths.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;

		if (convertView != null && convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(parent.getContext());
		}

		int width;
		int height;

		if (bitmapCache.containsKey(paths[position])
				&& bitmapCache.get(paths[position]) != null
				&& bitmapCache.get(paths[position]).get() != null) {

			imageView.setImageBitmap(bitmapCache.get(paths[position]).get());
			width = bitmapCache.get(paths[position]).get().getWidth();
			height = bitmapCache.get(paths[position]).get().getHeight();
		} else {
			Bitmap image = BitmapFactory.decodeFile(paths[position],
					decodeOptions);

			// The options object is shared, so once the sample size is doubled to 8 it applies to
			// every later decode, and this retry no longer triggers.
			if (image == null && decodeOptions.inSampleSize == 4) {
				AppLogger.info("Reducing sample size for file "
						+ paths[position]);

				decodeOptions.inSampleSize *= 2;
				image = BitmapFactory.decodeFile(paths[position], decodeOptions);
			}

			if (image == null) {
				AppLogger.info("Could not decode file " + paths[position]);

				image = DrawUtils.drawableToBitmap(ContextCompat.getDrawable(parent.getContext(),
						R.drawable.splash_intro));
			}

			bitmapCache.put(paths[position], new SoftReference<Bitmap>(image));

			imageView.setImageBitmap(image);

			width = image.getWidth();
			height = image.getHeight();
		}

		int orientation = ExifInterface.ORIENTATION_NORMAL;

		try {
			ExifInterface exif = new ExifInterface(paths[position]);

			orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			// keep the default orientation
		}

		float density = SymeVexCFApp.getInstance().getDisplayMetrics().density;
		float targetWidth = 200 * density;
		float targetHeight = 200 * density;
		// Fits the image into the target square. With density 2 the target is 400px, and an
		// 800x600 bitmap gets min(0.5, 0.667) = 0.5, giving 400x300. Because the target is square,
		// computing the factor before the width and height swap below gives the same result.
		float scaleFactor = Math.min(targetWidth / width, targetHeight / height);

		imageView.setTag(paths[position]);

		imageView.setPadding(2, 0, 2, 0);

		Matrix m = new Matrix();

		// Each rotation turns about the origin, so the translate moves the image back into
		// positive coordinates. The 90 and 270 cases swap width and height so that the layout size
		// follows the rotated image.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_270:
			m.postRotate(270);
			m.postTranslate(0, width);
			int tmp = width;
			width = height;
			height = tmp;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			m.postRotate(180);
			m.postTranslate(width, height);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			m.postRotate(90, 0, 0);
			m.postTranslate(height, 0);
			int t = width;
			width = height;
			height = t;
			break;
		}

		// Scaling after the rotation and translation scales the already placed image, which
		// matches the layout size set below.
		m.postScale(scaleFactor, scaleFactor);

		imageView.setLayoutParams(new Gallery.LayoutParams(Math.round(width
				* scaleFactor), Math.round(height * scaleFactor)));
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(m);

		return imageView;
	}

}
