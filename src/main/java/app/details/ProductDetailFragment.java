/*
 * Shows the detail screen for a product or a vehicle; the uri host picks the type.
 * createContentView looks up the item, tracks the view, finds the views and starts the entity
 * image and gallery loads. loadInBackground adds categories, merchandise groups and download
 * items, each under its own feature flag. populateViews then fills the picture, favorite, web and
 * company buttons, info HTML, downloads and topic sections. Whether the item is a Vehicle decides
 * the storage folder, image base URL, note uri host and download query.
 */
package app.details;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;

import app.gallery.GalleryItemClickListener;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;

import app.database2.AppDatabase;
import app.lookup.RequestFactory;
import app.model3.Category;
import app.model3.Company;
import app.model3.Product;
import app.model3.Vehicle;
import app.settings.AppLogger;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.FragmentRouter;
import app.util.UriUtils;

import java.io.File;
import java.util.List;

public class ProductDetailFragment extends BaseProductFragment implements OnClickListener {
    /**
     * The id comes from the uri. It stays "" when there is no uri, which makes createContentView
     * throw.
     */
    private String exhibitorId = "";
    /**
     * Holds either a Vehicle or a plain Product, chosen by uri host in createContentView; the
     * other methods branch on that type.
     */
    private Product exhibitor = null;
    private Button webButton = null;
    private Button companyButton = null;
    private ImageView productImage = null;

    /**
     * Both lists stay null until loaded; loadInBackground queries them only while still null, so
     * later runs keep the first result.
     */
    private List<Category> categories;
    private List<Category> merchandiseGroups;

    /**
     * getLogo() is the image file name. Vehicles and products are looked up in different storage
     * folders.
     */
    private void showLocalImage() {
        File imageFile = null;
        if (exhibitor instanceof Vehicle) {
            imageFile = StorageManager.INSTANCE.getVehicleFile(exhibitor.getLogo());
        } else {
            imageFile = StorageManager.INSTANCE.getProductFile(exhibitor.getLogo());
        }

        if (imageFile != null) showLogo(productImage, imageFile);
    }

    private void loadImage() {
        // The placeholder name and an empty logo load nothing. With no image base URL the local
        // file is used; otherwise a remote load is started.
        if ("placeholder.png".equals(exhibitor.getLogo())) return; // ignore placeholders
        if (!TextUtils.isEmpty(exhibitor.getLogo())) {
            final String imagePrefix = getImageBaseUrl();
            if (imagePrefix == null || imagePrefix.isEmpty()) {
                showLocalImage();
            } else {
                loadRemoteImage(imagePrefix);
            }
        }
    }

    @Override
    String[] getImageTextParts() {
        if (exhibitor.getImageTexts() != null && exhibitor.getImageTexts().length() > 0) {
            return exhibitor.getImageTexts().split("\\|");
        }
        return null;
    }

    @Override
    File resolveFile(String web) {
        if (exhibitor instanceof Vehicle) {
            return StorageManager.INSTANCE.getVehicleFile(web);
        } else {
            return StorageManager.INSTANCE.getProductFile(web);
        }
    }

    protected void populateViews() {
        loadImage();

        // The title button doubles as the favorite button; a click updates the icon with the
        // item's fetchCount.
        setFavoriteButtonLegacy(exhibitor.getTitle(), exhibitor, new OnClickListener() {
            public void onClick(View v) {
                updateFavoriteIconLegacy(exhibitor, exhibitor.fetchCount());
            }
        });

        // The web button shows getWeb(), and onClick opens that same value.
        final String exhibitorWeb = exhibitor.getWeb();
        if (!TextUtils.isEmpty(exhibitorWeb)) {
            webButton.setVisibility(View.VISIBLE);
            webButton.setText(exhibitorWeb);
            webButton.setOnClickListener(this);
        } else {
            webButton.setVisibility(View.GONE);
        }

        // Looks up the owning company by id; with none, the button is hidden. A company with an
        // empty title gets the generic company label, and a click opens its space uri.
        final Company company = AppDatabase.INSTANCE.findCompany(exhibitor.getCompanyId());
        if (company == null) {
            companyButton.setVisibility(View.GONE);
        } else {
            companyButton.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(company.getTitle())) {
                companyButton.setText(company.getTitle());
            } else {
                companyButton.setText(getString(R.string.company_text));
            }
            companyButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listener.openUri(UriUtils.spaceUri(company.getKey()));
                }
            });
        }

        // The info section shows only when there is HTML to load.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            setInfoVisible(true);
            loadHtmlContent(exhibitor.getInfo(), R.id.product_details_info_container);
        } else {
            setInfoVisible(false);
        }

        populateDownloadButtons(layoutInflater);

        // Each section is filled only when its list was loaded and is non-empty.
        if (categories != null && !categories.isEmpty()) {
            populateCategories(R.id.product_details_themes_container, categories);
        }

        if (merchandiseGroups != null && !merchandiseGroups.isEmpty()) {
            populateThemeSections(merchandiseGroups, R.id.product_details_merchandise_groups_container, exhibitor, null);
        }
    }

    @Override
    String[] getImageDescriptionParts() {
        // Same pipe splitting as the texts, applied to the image versions.
        if (exhibitor.getImageVersions() != null && exhibitor.getImageVersions().length() > 0) {
            return exhibitor.getImageVersions().split("\\|");
        }
        return null;
    }

    @Override
    String[] getImageParts() {
        // Image names use the same pipe-separated format; null or empty gives null.
        if (exhibitor.getImages() != null && exhibitor.getImages().length() > 0) {
            return exhibitor.getImages().split("\\|");
        }
        return null;
    }

    @Override
    protected void loadInBackground() throws Exception {
        // The base class load runs first, then the extra lists below.
        super.loadInBackground();
        if (SymeVexCFApp.getInstance().getConfig().isFeatureEnabled("categoryListEnabled") && categories == null)
            categories = AppDatabase.INSTANCE.findProductTopics(exhibitor.getId());
        // Without braces, the inner if-else is the whole body of this flag check, so neither topic
        // query runs while the flag is off.
        if (SymeVexCFApp.getInstance().getConfig().isFeatureEnabled("merchandiseListEnabled") && merchandiseGroups == null)
            if (exhibitor instanceof Vehicle)
                merchandiseGroups = AppDatabase.INSTANCE.findTopicsByVehicle((Vehicle) exhibitor);
            else
                merchandiseGroups = AppDatabase.INSTANCE.findTopicsByProduct(exhibitor);

        // Vehicles use the filtered query and other items use the plain one; both take
        // exhibitorId.
        if (SymeVexCFApp.getInstance().hasExternalResourcesEnabled()) {
            if (exhibitor instanceof Vehicle) {
                downloadItems = RequestFactory.fetchCompaniesFiltered(exhibitorId);
            } else {
                downloadItems = RequestFactory.fetchCompaniesWith(exhibitorId);
            }
        }
    }

    protected boolean isReady() {
        return true;
    }

    @Override
    protected String getImageBaseUrl() {
        // Remote images come from a vehicle or product base URL, matching the item type.
        return exhibitor instanceof Vehicle ? SymeVexCFApp.getInstance().getVehicleImageUrl() : SymeVexCFApp.getInstance().getProductImageUrl();
    }

    protected String getFileName() {
        // The name has the form "<uri host>_<key>_<formatted now>.jpg".
        return uri.getHost() + "_" + exhibitor.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }

    @Override
    public void onResume() {
        // The entity image and gallery are reloaded on each resume, not only when the view is
        // created.
        super.onResume();
        showEntityImage(exhibitor);
        loadGalleryImagesLegacy(exhibitor);
    }

    protected boolean requiresLogin() {
        // Product and vehicle details need a logged-in user.
        return true;
    }

    public void onClick(View v) {
        if (v.equals(webButton)) {
            openResourceUri(exhibitor.getWeb());
        }
    }

    @Override
    public boolean onMenuItem(MenuItem item) {
        // Adding a note opens the item's id uri with the vehicles or products host. Share hands
        // the item to shareEntity, and any other item falls through to the base class.
        if (item.getItemId() == R.id.default_menu_add_note) {
            listener.openUri(UriUtils.idTypeUri(exhibitor.getId(), exhibitor instanceof Vehicle ? SymeVexCFApp.getInstance().uriHostVehicles : SymeVexCFApp.getInstance().uriHostProducts));
            return true;
        } else if (item.getItemId() == R.id.default_menu_share) {
            shareEntity(exhibitor);
            return true;
        }
        return super.onMenuItem(item);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) throws Exception {
        rootView = layoutInflater.inflate(R.layout.fragment_products_details, viewGroup, false);
        this.layoutInflater = layoutInflater;
        autoLoad = true;

        // When uri is null, exhibitorId stays empty and the throw below fires, so uri is non-null
        // from there on.
        if (uri != null) {
            exhibitorId = FragmentRouter.getId(uri);
            searchTerm = uri.getQueryParameter("q");
        }
        if (TextUtils.isEmpty(exhibitorId)) {
            throw new Exception("Missing exhibitor id");
        }

        final String host = uri.getHost();
        // Only the vehicles host loads a vehicle; any other host loads a product.
        if (SymeVexCFApp.getInstance().uriHostVehicles.equals(host)) {
            exhibitor = AppDatabase.INSTANCE.findVehicle(exhibitorId);
        } else {
            exhibitor = AppDatabase.INSTANCE.findProduct(exhibitorId);
        }
        // Gives the base class the same item as entity.
        this.entity = exhibitor;
        // A tracking failure is only logged, so analytics cannot stop the screen from opening.
        try {
            AnalyticsTracker.getInstance().trackView(exhibitor);
        } catch (Exception e) {
            AppLogger.error(e);
        }

        TableLayout standtable = rootView.findViewById(R.id.product_details_stand_container);
        populateStandLinksDefault(standtable, exhibitor, layoutInflater);

        webButton = rootView.findViewById(R.id.product_details_webbt);
        // The web button starts hidden; populateViews shows it only when there is a web value.
        webButton.setVisibility(View.GONE);
        companyButton = rootView.findViewById(R.id.product_details_companybt);
        webView = rootView.findViewById(R.id.product_details_productinfo);
        productImage = rootView.findViewById(R.id.product_details_productpicture_iv);
        thumbnailContainer = rootView.findViewById(R.id.product_details_extres_container);
        logoContainer = rootView.findViewById(R.id.product_logo_container);
        logoContainerFirst = rootView.findViewById(R.id.product_logo_container_first);
        final Button button = rootView.findViewById(R.id.product_details_title);
        summaryView = button;
        favoriteButton = button;
        titleView = rootView.findViewById(R.id.notes_view);
        contentLayout = rootView.findViewById(R.id.notes_container);
        mediaContainer = rootView.findViewById(R.id.picture_notes_container);
        gallery = rootView.findViewById(R.id.picture_notes_gallery);
        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new GalleryItemClickListener());
        // The media section is shown only while the gallery adapter holds at least one item.
        gallery.setOnDataChangedListener(new SymeVexCFGallery.OnDataChangedListener() {
            public void onDataChanged(){
                if (gallery.getAdapter().getCount() > 0) {
                    mediaContainer.setVisibility(View.VISIBLE);
                } else {
                    mediaContainer.setVisibility(View.GONE);
                }
            }
        });

        showEntityImage(exhibitor);
        loadGalleryImagesLegacy(exhibitor);
        // Posting defers the keyboard hiding until after the current message.
        new Handler().post(hideKeyboardRunnable);

        return rootView;
    }

    private void loadRemoteImage(String imagePrefix) {
        // The URL is the base URL with the logo name appended and no separator added;
        // onLoadStarted is empty, so nothing is shown while loading.
        com.bumptech.glide.Glide.with(getContext())
                .asBitmap()
                .load(imagePrefix + exhibitor.getLogo())
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    // A failed load falls back to the local image file; a loaded bitmap fills the
                    // product image at full width.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        showLocalImage();
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        setLogoBitmapFullWidth(productImage, bitmap);
                    }
                });
    }

}
