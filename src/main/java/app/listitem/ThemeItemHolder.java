/*
 * Binds a topic to a row with a logo from stored theme files and its title. Outside drag mode, it
 * turns the mode image into either a working favorite toggle or a plain arrow. getImageFile is
 * shared by bind and reloadImage, so both load the same file.
 */
package app.listitem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.model2.Item;
import app.topics.Topic;
import app.settings.AppSettings;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class ThemeItemHolder extends ModeViewHolder {
    final ImageView logoView;
    final TextView titleText;

    public ThemeItemHolder(View view) {
        super(view, 2);
        logoView = ViewFinders.findImageView(view, R.id.list_item_theme_logo);
        titleText = ViewFinders.findTextView(view, R.id.list_item_theme_text);
    }

    private File getImageFile(Topic theme) {
        String imgName = theme.getLogoUrl();
        return StorageManager.INSTANCE.getThemeFile(imgName);
    }

    @Override
    protected void reloadImage(final Item item) {
        final File imageFile = getImageFile((Topic) item);
        ListItemUtils.loadBitmapInto(imageFile, logoView);
    }

    @Override
    public void bind(final Item item) {
        final Topic theme = (Topic) item;
        entity = theme;

        final File imageFile = getImageFile(theme);
        // A null file hides the logo; if the bitmap cannot be set right away, the base class
        // loadImage gets the file and the topic.
        if (imageFile == null) {
            logoView.setVisibility(View.GONE);
        } else {
            if (!ListItemUtils.loadBitmapInto(imageFile, logoView)) {
                loadImage(imageFile, theme);
            }
        }
        titleText.setText(theme.getTitleText());

        if (!isDragEnabled()) {
            // The toggle needs the topic to be favoritable and topic favorites to be enabled in
            // settings; the holder itself then handles the image's clicks.
            if (theme.isFavoritable() && AppSettings.isThemeFavoritesEnabled()) {
                favoriteEnabled = true;
                ListItemUtils.bindFavoriteIcon(getModeImage(), entity, favoriteEnabled);
                getModeImage().setOnClickListener(this);
                getModeImage().setClickable(true);
            } else {
                // The arrow branch removes the listener and clickability, so a recycled row does
                // not keep a toggle from an earlier topic.
                getModeImage().setImageResource(R.drawable.arrow_right);
                getModeImage().setOnClickListener(null);
                getModeImage().setClickable(false);
            }
        }
    }
}
