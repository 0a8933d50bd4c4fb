/*
 * Binds a point-of-interest item to a row showing its name and, when the app-wide bitmap cache
 * holds an image under the item's image key, an icon. The holder never loads images itself, so
 * reloadImage does nothing. The icon appears only when the cache already has the bitmap at bind
 * time.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.Item;
import app.poi.PoiItem;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class PoiItemHolder extends ModeViewHolder {
    private final ImageView iconView;
    private final TextView nameText;
    private final TextView infoText;
    private final LinearLayout infoContainer;
    private final View itemView2;

    PoiItemHolder(final View itemView) {
        super(itemView, 15);
        iconView = itemView.findViewById(R.id.list_item_poi_icon);
        nameText = itemView.findViewById(R.id.list_item_poi_name);
        infoText = itemView.findViewById(R.id.list_item_name_info);
        infoContainer = itemView.findViewById(R.id.list_item_name_info_container);
        itemView2 = itemView;
    }

    @Override
    public void bind(final Item item) {
        PoiItem poiItem = (PoiItem) item;

        Bitmap bitmap = SymeVexCFApp.getInstance().getBitmapCache().getBitmap(poiItem.getImageKey());
        if (bitmap == null) {
            // A miss hides the icon. A later hit sets the bitmap and shows the icon again.
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageBitmap(bitmap);
            iconView.setVisibility(View.VISIBLE);
        }

        nameText.setText(poiItem.getName());
        // The info row is never used for this item type, so it is hidden on every bind.
        infoContainer.setVisibility(View.GONE);
    }

    @Override
    protected void reloadImage(Item item) {

    }
}
