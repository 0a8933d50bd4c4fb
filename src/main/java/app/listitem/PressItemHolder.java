/*
 * Binds a press release to a row with a logo, a title and an info line built from the release
 * date, the subtitle or the publishing company. getPressImageFile picks the image name and asks
 * storage for the file. resolveImageFile wraps it so bind and reloadImage share the same choice.
 * The info line may call RequestFactory.fetchCompany while binding, when a date exists but no
 * subtitle does.
 */
package app.listitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.lookup.RequestFactory;
import app.exhibitor.Company;
import app.favorites.ui.ViewFinders;
import app.model2.Item;
import app.pressinfo.PressInfo;
import app.util.AppUtils;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class PressItemHolder extends ModeViewHolder {
    final ImageView logoView;
    final TextView titleText;
    final TextView infoText;

    public PressItemHolder(View view) {
        super(view, 10);
        logoView = ViewFinders.findImageView(view, R.id.list_item_press_info_logo);
        titleText = ViewFinders.findTextView(view, R.id.list_item_press_info_text);
        infoText = ViewFinders.findTextView(view, R.id.list_item_press_info_info);
    }

    public static File getPressImageFile(PressInfo press) {
        String imageName = press.getLogo();
        // using first image as fallback
        if (TextUtils.isEmpty(imageName)) {
            String images = press.getImages();
            if (!TextUtils.isEmpty(images)) {
                // split takes a regular expression, so the pipe is escaped; "a.jpg|b.jpg" gives
                // "a.jpg". If both names are empty, the logo value is passed on unchanged, and a
                // null file hides the logo in bind.
                imageName = images.split("\\|")[0];
            }
        }
        return StorageManager.INSTANCE.getPressFile(imageName);
    }

    @Override
    public void bind(Item item) {
        final PressInfo press = (PressInfo) item;
        entity = press;

        final File imageFile = resolveImageFile(press);
        if (imageFile == null) {
            logoView.setVisibility(View.GONE);
        } else {
            // If the bitmap cannot be set immediately, the base class loadImage is given the file
            // and the release.
            if (!ListItemUtils.loadBitmapInto(imageFile, logoView)) {
                loadImage(imageFile, press);
            }
        }
        titleText.setText(press.getTitleText());
        bindInfoText(press);

        if (!isDragEnabled()) {
            updateModeView();
        }
    }

    protected File resolveImageFile(final Item item) {
        return getPressImageFile((PressInfo) item);
    }

    /**
     * A date and a subtitle give "date - subtitle". A date alone adds the company title when the
     * company id resolves, and otherwise shows just the date. With no date, the subtitle is used
     * as it stands.
     */
    void bindInfoText(PressInfo press) {
        String released = "";
        if (press.getDate() != null) {
            released = AppUtils.formatDateOptionalTime(press.getDate(), true);
        }
        String title = press.getSubtitle();
        if (!TextUtils.isEmpty(released) && !TextUtils.isEmpty(title)) {
            title = released + " - " + title;
        } else if (!TextUtils.isEmpty(released)) {
            String companyId = press.getCompanyId();
            if (!TextUtils.isEmpty(companyId)) {
                Company company = RequestFactory.fetchCompany(companyId);
                if (company != null) {
                    title = released + " - " + company.getTitle();
                } else {
                    title = released;
                }
            } else {
                title = released;
            }
        }
        ListItemUtils.setTextOrHide(title, infoText);
    }

    @Override
    protected void reloadImage(Item item) {
        final File imageFile = resolveImageFile(item);
        ListItemUtils.loadBitmapInto(imageFile, logoView);
    }
}
