package app.listitem;

import android.view.View;

import app.model2.Item;
import app.settings.AppSettings;
import app.util.PlistParser;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.io.File;

public abstract class ItemViewHolder {
	protected final View itemView;
	protected int viewType;
	/**
	 * Read from the config once per holder and then reused.
	 */
	private Boolean logoEnabled = null;
	protected Integer cachedMode = null;

	protected ItemViewHolder(View view, int viewType) {
		this.itemView = view;
		this.viewType = viewType;
	}

	protected int getCachedMode() {
		if (cachedMode == null) {
			cachedMode = AppSettings.getPremiumListColor();
		}

		return cachedMode;
	}

	protected final boolean isLogoEnabled() {
		if (this.logoEnabled == null) {
			PlistParser plist = SymeVexCFApp.getInstance().getConfig();

			// flag that indicates whether should display logo or not
			this.logoEnabled = plist != null && (Boolean) plist.getValue("logoInListEnabled", Boolean.FALSE);
		}

		return logoEnabled;
	}

	/**
	 * Reloads the image of the entity once it has been loaded.
	 */
	private final class ImageLoadTask implements Runnable {
		final ItemViewHolder holder;
		final Item entity;

		public ImageLoadTask(ItemViewHolder holder, Item entity) {
			this.entity = entity;
			this.holder = holder;
		}

		@Override
		public void run() {
			holder.reloadImage(entity);
		}
	}

	public final View getItemView() {
		return this.itemView;
	}

	protected abstract void reloadImage(Item entity);

	/**
	 * Returns at once. The holder redraws through reloadImage after the cache has loaded the file.
	 */
	protected final void loadImage(File imageFile, Item entity) {
		SymeVexCFApp.getInstance().getBitmapCache().loadAsync(imageFile, new ImageLoadTask(this, entity));
	}

	/**
	 * Called to update the view to show the data from the passed entity.
	 */
	public abstract void bind(Item item);
}
