/*
 * Binds a licence row: an optional logo from the bitmap cache or loaded in the background, the
 * licence name, and an info line hidden when empty. It then updates the favourite mode image
 * unless drag is on.
 */
package app.listitem;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.license.License;
import app.model2.Item;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class LicenseViewHolder extends ModeViewHolder {
	final ImageView logoView;
	final View textContainer;
	final TextView textView, infoView;
	private final View rootView;
	private final int paddingMedium;
	private final int paddingLarge;
	
	public LicenseViewHolder(View view) {
		super(view, 0);
		cachedMode = null;
		this.logoView = ViewFinders.findImageView(view, R.id.list_item_license_logo);
		this.textView = ViewFinders.findTextView(view, R.id.list_item_license_text);
		this.infoView = ViewFinders.findTextView(view, R.id.list_item_license_info);
		this.textContainer = ViewFinders.findLinearLayout(view, R.id.list_item_license_text_container);

		this.rootView = view;

		Resources r  = view.getResources();
		// 10 dp and 5 dp converted to pixels for this screen, e.g. 20 and 10 px at density 2. They
		// are computed once per holder.
		paddingLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		paddingMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
	}
	
	public static File resolveLogoFile(License item) {
		String url = item.getLogoUrl();
		
		return StorageManager.INSTANCE.getLicenseFile(url);
	}
	
	@Override
	public void bind(Item item) {
		License license = (License) item;
		// Set before updateModeView, which reads entity.
		this.entity = license;

		File logoFile = resolveLogoFile(license);

		if (logoFile == null) {
			this.logoView.setVisibility(View.GONE);
			// Without a logo the text gets the large inset on both sides. With a logo the left
			// inset shrinks to the medium value so the text sits next to the logo. Top and bottom
			// stay at 2 raw pixels.
			this.textContainer.setPadding(paddingLarge, 2, paddingLarge, 2);
		} else {
			this.textContainer.setPadding(paddingMedium, 2, paddingLarge, 2);
			if (!ListItemUtils.loadBitmapInto(logoFile, this.logoView)) {
				loadImage(logoFile, item);
			}
		}
		// Transparent background. It runs after getView's pinned colour, so it replaces that
		// colour.
		rootView.setBackgroundColor(0);

		if (!isDragEnabled()) {
			updateModeView();
		}

		textView.setText(license.getName());
		ListItemUtils.setTextOrHide(license.getInfo(), infoView);
	}

	@Override
	protected void reloadImage(Item entity) {
		File imageFile = resolveLogoFile((License) entity);
	
		ListItemUtils.loadBitmapInto(imageFile, this.logoView);
	}
}
