/*
 * Binds a product to a row with a logo or a one-letter placeholder, a title and an info line, and
 * tints the row background for products carrying flag 4. getProductImageFile chooses the image
 * name from the logo, or else from the first of the pipe-separated images. resolveImageFile routes
 * both bind and reloadImage through that choice.
 */
package app.listitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.Item;
import app.query.ProductItem;
import app.settings.AppSettings;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public class ProductItemHolder extends ModeViewHolder {
    private final ImageView logoView;
    private final TextView titleText;
    private final TextView infoText;
    private final TextView placeholderText;
    private final View itemView3;

    ProductItemHolder(final View itemView) {
        super(itemView, 0);
        logoView = itemView.findViewById(R.id.list_item_product_logo);
        titleText = itemView.findViewById(R.id.list_item_product_text);
        infoText = itemView.findViewById(R.id.list_item_product_info);
        placeholderText = itemView.findViewById(R.id.list_item_product_placeholder);
        itemView3 = itemView;
    }

    public static File getProductImageFile(ProductItem product) {
        String imageName = product.getLogo();
        // using first image as fallback
        if (TextUtils.isEmpty(imageName)) {
            String images = product.getImage();
            if (!TextUtils.isEmpty(images)) {
                // The pipe is escaped because split takes a regular expression;
                // "front.png|side.png" yields "front.png".
                imageName = images.split("\\|")[0];
            }
        }
        return StorageManager.INSTANCE.getProductFile(imageName);
    }

    @Override
    public void bind(final Item item) {
        final ProductItem productItem = (ProductItem) item;
        entity = productItem;


        // A null file hides the logo. The placeholder letter is shown only when the setting allows
        // it and the name is non-empty; for example, "Bolt" shows "B".
        final File imageFile = resolveImageFile(item);
        if (imageFile == null) {
            logoView.setVisibility(View.GONE);
            String name = productItem.getName();
            if (AppSettings.isLogoPlaceholderEnabled() && !TextUtils.isEmpty(name)) {
                placeholderText.setVisibility(View.VISIBLE);
                placeholderText.setText(productItem.getName().substring(0, 1));
            }
        } else {
            placeholderText.setVisibility(View.GONE);
            if (!ListItemUtils.loadBitmapInto(imageFile, logoView)) {
                loadImage(imageFile, item);
            }
        }

        // Starting from zero clears a tint left on a recycled row; flagged products use the value
        // of getCachedMode as the color.
        int backgroundColor = 0;
        if (productItem.hasFlag(4)) {
            backgroundColor = getCachedMode();
        }
        itemView3.setBackgroundColor(backgroundColor);

        if (!isDragEnabled()) {
            updateModeView();
        }

        titleText.setText(productItem.getTitleText());

        // Subtitle2 comes first: "s2 - hall/stand", or whichever one is present.
        String title = productItem.joinWithComma();
        // With subtitle2 "New" and a joined text "A, 3", the line reads "New - A, 3"; without
        // subtitle2, the joined text is used alone.
        if (!TextUtils.isEmpty(productItem.getSubtitle2())) {
            if (!TextUtils.isEmpty(title)) {
                title = productItem.getSubtitle2() + " - " + title;
            } else {
                title = productItem.getSubtitle2();
            }
        }
        ListItemUtils.setTextOrHide(title, infoText);
    }

    protected File resolveImageFile(final Item item) {
        return getProductImageFile((ProductItem) item);
    }

    @Override
    protected void reloadImage(Item item) {
        final File imageFile = resolveImageFile(item);
        ListItemUtils.loadBitmapInto(imageFile, logoView);
    }
}
