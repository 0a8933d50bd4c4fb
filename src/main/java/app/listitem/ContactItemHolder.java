/*
 * Binds a person entry to a list row with a round avatar, a name and a position/company line. The
 * avatar comes from a bitmap the item carries when it is a PersonWithImage, and otherwise from a
 * stored file looked up by the picture name. A missing image falls back to the default person
 * drawable with the circle effect off. bind stores the item as entity first, and reloadImage
 * repeats the same file lookup so a later reload draws the same file.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.model2.Item;
import app.settings.AppSettings;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;
import symevex.person.Person;
import symevex.person.PersonWithImage;

import java.io.File;

public final class ContactItemHolder extends ModeViewHolder {
    final CircleImageView logoView;
    final TextView nameText;
    final TextView infoText;

    public ContactItemHolder(View view) {
        super(view, 9);
        nameText = ViewFinders.findTextView(view, R.id.list_item_person_text);
        infoText = ViewFinders.findTextView(view, R.id.list_item_person_info);
        logoView = ViewFinders.findCircleImageView(view, R.id.list_item_person_logo);
    }

    @Override
    protected void reloadImage(final Item item) {
        final File imageFile = getImageFile((Person) item);
        ListItemUtils.loadBitmapInto(imageFile, logoView);
    }

    @Override
    public void bind(final Item item) {
        final Person person = (Person) item;
        entity = person;

        final File imageFile = getImageFile(person);
        // Both calls reset what a recycled row may carry from an earlier fallback bind, where
        // circular drawing was turned off.
        logoView.setDisableCircularTransformation(false);
        logoView.setVisibility(View.VISIBLE);
        boolean personWithImage = item instanceof PersonWithImage;
        if (personWithImage) {
            Bitmap bitmap = ((PersonWithImage) item).getImage();
            if (bitmap != null) {
                logoView.setImageBitmap(bitmap);
            } else {
                logoView.setDisableCircularTransformation(true);
                logoView.setImageResource(R.drawable.person);
            }
        } else {
            if (imageFile == null) {
                logoView.setDisableCircularTransformation(true);
                logoView.setImageResource(R.drawable.person);
            } else {
                // When the bitmap cannot be set right away, the base class loadImage takes over
                // with the same file and person.
                if (!ListItemUtils.loadBitmapInto(imageFile, logoView)) {
                    loadImage(imageFile, person);
                }
            }
        }

        if (!isDragEnabled()) {
            if (personWithImage) {
                getModeImage().setImageResource(R.drawable.contact);
            } else {
                updateModeView();
            }
        }

        nameText.setText(person.getDisplayName());

        // Position "Engineer" with company "Acme" gives "Engineer - Acme"; an empty position
        // yields the company alone, which may itself be empty.
        String title = person.getPosition();
        if (!TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(person.getCompany())) {
                title += " - " + person.getCompany();
            }
        } else {
            title = person.getCompany();
        }

        ListItemUtils.setTextOrHide(title, infoText);
    }

    @Override
    protected boolean shouldShowMode() {
        return AppSettings.isPersonFavoritesEnabled();
    }

    File getImageFile(Person person) {
        String imgName = person.getPicture();
        return StorageManager.INSTANCE.getPersonFile(imgName);
    }

}
