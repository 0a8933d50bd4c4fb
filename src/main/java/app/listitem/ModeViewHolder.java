/*
 * Gives list rows a mode image at a fixed view id that serves either as a drag handle or as a
 * favourite control. Subclasses set entity in bind and then call updateModeView. updateModeView
 * picks a clickable favourite icon, a plain arrow or no image, based on the entity's editable and
 * lock state. A click asks ExhibitorSync for the entity's next state and redraws the icon from the
 * returned index.
 */
package app.listitem;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import app.api.ExhibitorSync;
import app.model2.FlaggedItem;
import app.widget.TouchListener;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Base class for view holder classes that can show a mode image.
 *
 */
public abstract class ModeViewHolder extends ItemViewHolder implements OnClickListener {
	protected final ImageView modeImage;
	protected FlaggedItem entity;
	final int sizeLarge, sizeMedium, sizeSmall; 
	private TouchListener dragCallback;
	private boolean dragEnabled;
	protected boolean favoriteEnabled;
	
	protected ModeViewHolder(View view, int itemType) {
		super(view, itemType);

		// A layout without this id gets a null modeImage. A view with this id that is not an
		// ImageView throws.
		View imageView = view.findViewById(R.id.static_ui_element_list_item_mode_image);

		if (imageView != null) {
			if (imageView instanceof ImageView) {
				modeImage = (ImageView) imageView;
			} else {
				throw new RuntimeException("static_ui_element_listitem_mode_image must be an image view");
			}
		} else {
			modeImage = null;
		}

		dragCallback = null;
		Resources r  = view.getResources();
		// 10, 5 and 2 dp in pixels for this screen, e.g. 20, 10 and 4 px at density 2.
		sizeLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		sizeMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
		sizeSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
	}

	public boolean enableDrag(final TouchListener callback) {
		// Returns false without changes when there is no mode image or drag is already on, so
		// repeated calls keep the first callback.
		if (this.modeImage == null || this.dragEnabled) {
			return false;
		}

		this.dragCallback = callback;
		this.modeImage.setVisibility(View.VISIBLE);
		this.modeImage.setImageResource(R.drawable.ic_fav_reorder);
		this.modeImage.setOnClickListener(null);
		this.modeImage.setClickable(false);
		this.modeImage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press is forwarded, passing the whole row view rather than the icon.
				// Returning false leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					callback.onTouch(getItemView(), event);
				}

				return false;
			}
		});
		// mark it as now enabled
		this.dragEnabled = true;

		return true;
	}

	public boolean disableDrag() {
		// Always returns false. The reorder icon stays until the next updateModeView redraws the
		// image.
		this.dragEnabled = false;

		if (this.modeImage != null) {
			this.modeImage.setOnTouchListener(null);
		}

		return false;
	}

	boolean isFavoritesEnabled() {
		return SymeVexCFApp.getInstance().getConfig().getBoolean("favoritesInListEnabled", false);
	}
	
	protected void updateFavoriteIcon(FlaggedItem entity, Integer index) {
		int res = ListItemUtils.getFavoriteIconRes(entity, index, favoriteEnabled);

		getModeImage().setImageResource(res);
	}

	protected void updateModeView() {
		// favoriteEnabled also serves as the large flag for the icon lookup. Non-editable
		// entities, or a config with favourites off, get the small-mode result.
		favoriteEnabled = isFavoritesEnabled() && entity.isEditable();

		// Needs entity set and a mode image present, since both are dereferenced. Editable
		// entities get the clickable favourite icon; others get a non-clickable arrow if not
		// locked, and no image otherwise.
		if (shouldShowMode() && entity.isEditable()) {
			ListItemUtils.bindFavoriteIcon(getModeImage(), entity, favoriteEnabled);
			getModeImage().setOnClickListener(this);
			getModeImage().setClickable(true);
		} else {
			if (entity.isNotLocked()) {
				getModeImage().setImageResource(R.drawable.arrow_right);
				getModeImage().setOnClickListener(null);
				getModeImage().setClickable(false);
				getModeImage().setVisibility(View.VISIBLE);
			} else {
				getModeImage().setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// when user clicks on button then we change the favorite status to next
		// status.
		if (v.equals(getModeImage()) && entity.isEditable()) {
			Integer index;
			
			index = ExhibitorSync.getInstance().updateItemState(entity);

			updateFavoriteIcon(entity, index);
		}
	}
	
	/**
	 * Subclasses return false to show the arrow or nothing instead of the favourite icon.
	 */
	protected boolean shouldShowMode() {
		return true;
	}

	protected final ImageView getModeImage() {
		return modeImage;
	}

	protected final boolean isDragEnabled() {
		return dragEnabled;
	}
}
