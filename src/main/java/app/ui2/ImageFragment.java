/*
 * Shows one image that fills the fragment's view by center-cropping it. A layout listener added in
 * onActivityCreated records the view size and calls scaleImage each time that size changes.
 * scaleImage loads the placeholder when there is no imagePath and the stored background file
 * otherwise, scales the bitmap to cover the view, and centers it with a translation matrix.
 * onDestroyView drops both bitmap references, and the menu, show, login and ready hooks report
 * nothing.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import app.util.StringUtils;

import app.settings.AppLogger;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public class ImageFragment extends BaseWebFragment {

	/** the picture to be shown */
	private Bitmap sourceBitmap;
	
	/** a scaled copy to prevent Outofmemory error */
	private Bitmap scaledBitmap;
	
	/** the image path; the placeholder is shown when it is empty */
	private String imagePath;
	
	/** rendering size */
	private int viewWidth = -1;
	private int viewHeight = -1;
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_image, container, false);
	}

	private void scaleImage() {
		ImageView imageView = (ImageView) getView().findViewById(R.id.fragment_image_imageview);
		imageView.setBackgroundColor(Color.WHITE);
		
		File localFile = StringUtils.isEmpty(imagePath) ?
				AppUtils.findLocalizedFile("placeholder", true) : StorageManager.INSTANCE.getBackgroundFile(imagePath);
				
		// If the file is missing, the view keeps its white background and whatever image it
		// already had.
		if (localFile != null && localFile.exists()) {
			sourceBitmap = AppUtils.decodeCachedBitmap(localFile, null);
			if (sourceBitmap == null) {
				AppLogger.info(getClass().getName() + " setBackground failed: bitmap null");
				return;
			}
		
			Bitmap newBitmap = null;
		
			float scaleX = (float) viewWidth / (float) sourceBitmap.getWidth();
			float scaleY = (float) viewHeight / (float) sourceBitmap.getHeight();

			// The larger of the two ratios makes the image cover the view, and the surplus is
			// cropped. Example: a 1080x1920 view and a 1000x1000 bitmap give scaleX 1.08 and
			// scaleY 1.92, so the bitmap becomes 1920x1920.
			float maxScale = Math.max(scaleX, scaleY);
			int destW = (int) (sourceBitmap.getWidth() * maxScale);
			int destH = (int) (sourceBitmap.getHeight() * maxScale);
		
			try {
				// return early if we don't have enough memory
				newBitmap = Bitmap.createScaledBitmap(
						sourceBitmap, destW, destH, true);
			} catch (OutOfMemoryError e) {
				// On allocation failure the image view keeps its current image, but scaledBitmap
				// is cleared.
				AppLogger.info(getClass().getName() + " setBackground failed: newBitmap null");
				scaledBitmap = null;
				return;
			}
		
			Matrix matrix = new Matrix();
			// Shifts the scaled bitmap left and up by half of its overflow so the crop is
			// centered. In the 1920x1920 example that is -420 horizontally and 0 vertically.
			matrix.postTranslate(0, -(destH - viewHeight)*0.5f);
			matrix.postTranslate(-(destW - viewWidth)*0.5f, 0);
		
			// The image matrix set below only takes effect with the MATRIX scale type.
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageBitmap(newBitmap);
			imageView.setImageMatrix(matrix);
			scaledBitmap = newBitmap;
		}
	}
	
	@Override
	public int getLayoutId() {
		return -1;
	}
	
	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// wait until layouted the first time in order to get the right sizes
				if(getView() != null) {
					final int newWidth = getView().getWidth();
					final int newHeight = getView().getHeight();
					
					// A zero width means the view has not been laid out yet. The listener stays
					// registered, so later size changes rescale the image, while repeated layouts
					// at the same size do nothing.
					if (newWidth > 0 && (viewWidth != newWidth || viewHeight != newHeight)) {
						viewWidth = newWidth;
						viewHeight = newHeight;
						scaleImage();
					}
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		scaledBitmap = null;
		sourceBitmap = null;
	}

	@Override
	public void buildMenu(Menu menu) {
		
	}

	@Override
	public boolean allowsShow() {
		return false;
	}
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	protected boolean isReady() {
		return false;
	}
}
