/*
 * Binds a brand row. The logo comes from a file resolved through StorageManager, and when no file
 * exists the brand's first letter can be shown as a placeholder if the setting allows it. When
 * drag is off the inherited mode view is refreshed, and then the name and the comma-joined info
 * are shown.
 */
package app.listitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.brand.Brand;
import app.model2.Item;
import app.settings.AppSettings;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class BrandViewHolder
        extends ModeViewHolder
{
    private final ImageView logo;

    private final TextView nameView;

    private final TextView infoView;

    private final TextView placeholderView;

    BrandViewHolder(View view)
    {
        super(view, 0);

        logo = (ImageView) view.findViewById(R.id.list_item_brand_logo);
        nameView = (TextView) view.findViewById(R.id.list_item_brand_text);
        infoView = (TextView) view.findViewById(R.id.list_item_brand_info);
        placeholderView = (TextView) view.findViewById(R.id.list_item_brand_placeholder);
    }

    /**
     * May return null. bind treats null as no logo, while reloadImage passes the result straight
     * to ListItemUtils.loadBitmapInto.
     */
    private File getLogoFile(final Brand brand)
    {
        String logoUrl = brand.getLogoName();
        return StorageManager.INSTANCE.getBrandFile(logoUrl);
    }

    @Override
    protected void reloadImage(Item item)
    {
        Brand brand = (Brand) item;
        ListItemUtils.loadBitmapInto(getLogoFile(brand), logo);
    }

    @Override
    public void bind(Item item)
    {
        Brand brand = (Brand) item;
        entity = brand;

        File f = getLogoFile(brand);
        if (f == null)
        {
            logo.setVisibility(View.GONE);

            String brandName = brand.getName();
            if (AppSettings.isLogoPlaceholderEnabled() && !TextUtils.isEmpty(brandName))
            {
                placeholderView.setVisibility(View.VISIBLE);
                // Example: a brand named "Acme" shows "A". The empty check above keeps substring
                // from failing.
                String firstLetter = brand.getName().substring(0, 1);
                placeholderView.setText(firstLetter);
            }
        }
        else
        {
            // The placeholder is hidden. If the direct load reports failure, loadImage is asked to
            // fetch the file.
            placeholderView.setVisibility(View.GONE);
            boolean success = ListItemUtils.loadBitmapInto(f, logo);
            if (!success)
            {
                loadImage(f, item);
            }
        }

        // While drag is enabled the mode view is left as it is.
        if (!isDragEnabled())
        {
            updateModeView();
        }

        nameView.setText(brand.getBrandName());
        // The name is always set, but the info line goes through the hide-if-empty helper, which
        // takes the text first and the view second.
        ListItemUtils.setTextOrHide(brand.joinWithComma(), infoView);
    }
}
