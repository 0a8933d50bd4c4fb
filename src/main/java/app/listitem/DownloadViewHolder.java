/*
 * Binds a downloaded resource row: the title, the file name of its local copy, and a thumbnail.
 * The thumbnail comes from the bitmap cache, or is loaded in the background and applied later
 * through reloadImage.
 */
package app.listitem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.Item;
import app.resource.EntityResource;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class DownloadViewHolder extends ItemViewHolder {
	final ImageView thumbnailView, deleteButton;
	final TextView titleView, infoView;
	
	public DownloadViewHolder(View view) {
		super(view, 11);
		
		this.thumbnailView = (ImageView) view.findViewById(R.id.list_item_download_thumbnail);
		this.titleView = (TextView) view.findViewById(R.id.list_item_download_text);
		this.infoView = (TextView) view.findViewById(R.id.list_item_download_info);
		this.deleteButton = (ImageView) view.findViewById(R.id.list_item_download_delete);
	}
	
	private File resolveFile(EntityResource resource) {
		String url = resource.getThumbnail();

		return StorageManager.INSTANCE.getThumbnailFile(url);
	}
	
	@Override
	public void bind(Item item) {
		EntityResource res = (EntityResource) item;
		File thumnailFile = resolveFile(res);


		this.titleView.setText(res.getTitle());

		File file = new File(res.getLocalPath());
		// Only the last path segment is shown, e.g. a local path ending in /docs/plan.pdf shows
		// plan.pdf.
		this.infoView.setText(file.getName());
		
		// No thumbnail file hides the image. A cache miss starts an async load whose callback
		// reads the cache again in reloadImage.
		if (thumnailFile == null) {
			this.thumbnailView.setVisibility(View.GONE);
		} else {
			if (!ListItemUtils.loadBitmapInto(thumnailFile, thumbnailView)) {
				loadImage(thumnailFile, res);
			}
		}
	}
	
	@Override
	protected void reloadImage(Item item) {
		// Runs after the async load; loadBitmapInto hides the image again if the bitmap is still
		// missing.
		ListItemUtils.loadBitmapInto(resolveFile((EntityResource) item), thumbnailView);
	}
	
	public final ImageView getDeleteButton() {
		return deleteButton;
	}
}
