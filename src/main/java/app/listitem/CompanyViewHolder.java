/*
 * Binds an exhibitor company row. bind chooses the logo source and paddings, falls back to a
 * first-letter placeholder, colors highlighted rows, and picks either fixed or current mode icons.
 * It then fills the info line with a cross reference to the parent company or with comma-joined
 * details, and builds one icon for each set bit of the segment mask. setPlaceholders stores the
 * default mode icons from the constructors, and bind reads them each time it runs, so a change
 * takes effect on the next bind.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.exhibitor.Company;
import app.lookup.RequestFactory;
import app.model2.Item;
import app.settings.AppLogger;
import app.settings.AppSettings;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class CompanyViewHolder
        extends ModeViewHolder
{
    private final ImageView badgeIcon;

    private final ImageView logo;

    private final ImageView navImage;

    private final TextView nameView;

    private final View textContainer;

    private final TextView infoView;

    private final LinearLayout segmentsContainer;

    private final TextView placeholderView;

    /**
     * The two shorter constructors chain here with -1, which bind treats like any other value <=
     * 0.
     */
    public CompanyViewHolder(final View view,
                             final int defaultModeIconSource, final int defaultModeIconTarget)
    {
        super(view, 0);

        badgeIcon = (ImageView) view.findViewById(R.id.list_item_company_badge_icon);
        logo = (ImageView) view.findViewById(R.id.list_item_company_logo);
        navImage = (ImageView) view.findViewById(R.id.list_item_nav_image);

        nameView = (TextView) view.findViewById(R.id.list_item_company_text);
        textContainer = view.findViewById(R.id.list_item_company_text_container);
        infoView = (TextView) view.findViewById(R.id.list_item_company_info);
        segmentsContainer = (LinearLayout) view.findViewById(R.id.list_item_company_segments_container);
        placeholderView = (TextView) view.findViewById(R.id.list_item_company_placeholder);

        setPlaceholders(defaultModeIconSource, defaultModeIconTarget);
    }

    private File getLogoFile(final Company company)
    {
        String listIcon = company.getListIcon();
        // With no list icon and logos disabled there is no file at all. An empty list icon with
        // logos enabled falls back to the company logo, and a list icon is used even when logos
        // are disabled.
        if (TextUtils.isEmpty(listIcon) && !isLogoEnabled()) return null; // hide all logos

        String logoUrl = TextUtils.isEmpty(listIcon) ? company.getLogo() : listIcon;
        return StorageManager.INSTANCE.getLogoFile(logoUrl);
    }

    @Override
    protected void reloadImage(Item item)
    {
        Company company = (Company) item;
        ListItemUtils.loadBitmapInto(getLogoFile(company), logo);
    }

    @Override
    public void bind(Item item)
    {
        final Company company = (Company) item;
        entity = company;

        // Flag 1 also changes the logo padding below: medium left padding with the badge, large
        // left padding without it.
        badgeIcon.setVisibility(company.hasFlag(1) ? View.VISIBLE : View.GONE);

        File companyLogo = getLogoFile(company);
        if (companyLogo == null)
        {
            logo.setVisibility(View.GONE);
            textContainer.setPadding(sizeMedium, sizeSmall, sizeLarge, sizeSmall);

            // The placeholder letter is the first character of the cleaned sort order, not of the
            // displayed name.
            String placeholders = company.cleanSortOrder();
            if (AppSettings.isLogoPlaceholderEnabled() && !TextUtils.isEmpty(placeholders))
            {
                placeholderView.setVisibility(View.VISIBLE);
                placeholderView.setText(placeholders.substring(0, 1));
            }
        }
        else
        {
            placeholderView.setVisibility(View.GONE);
            if (company.hasFlag(1))
            {
                logo.setPadding(sizeMedium, sizeSmall, sizeMedium, sizeSmall);
            }
            else
            {
                logo.setPadding(sizeLarge, sizeSmall, sizeMedium, sizeSmall);
            }

            textContainer.setPadding(sizeMedium, sizeSmall, sizeLarge, sizeSmall);
            boolean success = ListItemUtils.loadBitmapInto(companyLogo, logo);
            if (!success) loadImage(companyLogo, item);
        }

        // Pinned companies skip this block, so their item and logo backgrounds stay as they were
        // last set.
        if (!company.isPinned())
        {
            // highlighted companies get the cached mode color as item background
            if (company.hasFlag(4))
            {
                // The cached mode value is used directly as the item background color.
                int modeCached = company.hasFlag(4) ? getCachedMode() : 0;
                if (AppSettings.isPremiumHighlightTextOnlyEnabled() && company.hasFlag(4))
                {
                    logo.setBackgroundColor(Color.WHITE);
                }
                else
                {
                    // 0 is a fully transparent color, the same value as Color.TRANSPARENT.
                    logo.setBackgroundColor(0);
                }

                itemView.setBackgroundColor(modeCached);
            }
            else
            {
                itemView.setBackgroundColor(Color.TRANSPARENT);
                logo.setBackgroundColor(Color.TRANSPARENT);

            }
        }

        if (!isDragEnabled())
        {
            // if available set default icon (src) if provided else the current mode icon
            if (defaultModeIconSource > 0)
            {
                // A fixed source icon replaces the mode image. The target icon is only used
                // together with it: a holder built with (view, 5) shows icon 5 and hides the nav
                // image.
                getModeImage().setImageResource(defaultModeIconSource);

                if (this.defaultModeIconTarget > 0)
                {
                    navImage.setImageResource(defaultModeIconTarget);
                    navImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    navImage.setVisibility(View.GONE);
                }
            }
            else
            {
                updateModeView();
            }
        }

        nameView.setText(company.getCompanyName());

        // check if a redirection is inserted as information field
        if (company.hasFlag(2) && company.hasParent())
        {
            // The parent company is fetched synchronously while binding.
            Company redirection = RequestFactory.fetchCompany(company.getParentId());
            if (redirection != null)
            {
                // The text is the localized cross-reference word, a space, and the parent's name.
                infoView.setText(getItemView().getContext().getString(R.string.cross_ref_see) + " " + redirection.getCompanyName());
                infoView.setVisibility(View.VISIBLE);
            }
            else
            {
                // Uses INVISIBLE rather than GONE, so the row keeps the height of the info line.
                infoView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            String info = company.joinWithComma();
            if (!TextUtils.isEmpty(info))
            {
                infoView.setText(info);
                infoView.setVisibility(View.VISIBLE);
            }
            else
            {
                infoView.setVisibility(View.INVISIBLE);
            }
        }

        Integer segments = company.getSegments();
        // Each set bit n, counting from 1, adds segment icon n. Example: 5, binary 101, adds icons
        // 1 and 3, and the loop stops once shifting leaves 0. A negative mask stays negative after
        // the shift, so only its lowest bit is checked.
        if (segments.intValue() != 0)
        {
            // Old icons are removed only here. With a zero mask the container is just hidden.
            segmentsContainer.removeAllViews();

            int cnt = 1;
            do
            {
                boolean iconVal = (segments & 1) != 0;
                if (iconVal)
                {
                    final View aview = createSegmentIcon(cnt, segmentsContainer);
                    if (aview != null)
                    {
                        segmentsContainer.addView(aview);
                    }
                    else
                    {
                        AppLogger.error("cannot add segment icon: " + cnt);
                    }
                }

                cnt++;
                segments = segments >> 1;
            }
            while (segments > 0); // segments avail

            segmentsContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            segmentsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflating with the new LinearLayout as root attaches the icon layout to it and returns that
     * container, which becomes the segment view. Returns null when there is no context, no icon
     * view, or no cached bitmap named from the id (segment3.png for id 3); bind then logs the id.
     */
    protected View createSegmentIcon(int id, LinearLayout segments)
    {
        if (segments == null || segments.getContext() == null) return null;

        LinearLayout container = new LinearLayout(segments.getContext());

        View holder = View.inflate(segments.getContext(), R.layout.list_item_company_segment_icon, container);
        ImageView icon = (ImageView) holder.findViewById(R.id.list_item_company_segment_icon);
        if (icon != null)
        {
            String name = String.format("segment%s.png", id);
            Bitmap bitmap = SymeVexCFApp.getInstance().getBitmapCache().loadBitmap(name);
            if (bitmap != null)
            {
                icon.setImageBitmap(bitmap);
                icon.setVisibility(View.VISIBLE);
                return holder;
            }
            else
            {
                AppLogger.error("cannot find segment image: " + name);
            }
        }
        return null;
    }

    private int defaultModeIconSource; //default source icon, used only in non-drag mode (when applicable)
    /**
     * Navigation image resource, used only when the source icon is > 0.
     */
    private int defaultModeIconTarget;

    /**
     * @param defaultModeIconSource mode icon shown when not dragging; values <= 0 keep the current mode view.
     * @param defaultModeIconTarget navigation image shown together with the source icon; values <= 0 hide it.
     */
    public void setPlaceholders(int defaultModeIconSource, final int defaultModeIconTarget)
    {
        this.defaultModeIconSource = defaultModeIconSource;
        this.defaultModeIconTarget = defaultModeIconTarget;
    }

    public CompanyViewHolder(final View view, final int defaultModeIconSource)
    {
        this(view, defaultModeIconSource, -1);
    }

    CompanyViewHolder(View view)
    {
        this(view, -1);
    }

    /**
     * Returns the inherited mode image, not the company logo view.
     */
    public final ImageView getLogoView()
    {
        return getModeImage();
    }

    public final ImageView getNavImage()
    {
        return navImage;
    }
}
