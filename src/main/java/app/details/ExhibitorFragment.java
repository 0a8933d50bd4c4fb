/*
 * Builds a brand's detail screen in three steps that the DetailFragment base drives.
 * createContentView resolves the brand from the screen URI and binds the views, and
 * loadInBackground looks up the owning company. populateViews then fills the logo, favourite,
 * company and contact buttons, info HTML and notes. The fields set here (entity, searchTerm,
 * rootView, webView and the note containers) are the shared state the base class works with. This
 * fragment is the single click listener for all buttons and tells them apart by identity.
 */
package app.details;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database2.AppDatabase;
import app.gallery.GalleryItemClickListener;
import app.model3.Brand;
import app.model3.Company;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.FragmentRouter;
import app.util.UriUtils;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;

import java.io.File;

/**
 * Detail screen of a brand (MARKEN row, uriHostBrand + id): logo, favourite, the owning company,
 * contact buttons, info text, text and picture notes.
 */
public class ExhibitorFragment extends DetailFragment implements View.OnClickListener {

    private Brand brand;
    private Company company;
    private ImageView logoView;
    private Button companyButton, webButton, emailButton, addressButton, phoneButton, mobileButton, faxButton;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        String brandId = uri != null ? FragmentRouter.getId(uri) : null;
        // A missing id or an unknown brand throws, which is how this screen fails to open.
        if (TextUtils.isEmpty(brandId)) throw new Exception("Missing brand id");
        brand = AppDatabase.INSTANCE.findBrand(brandId);
        if (brand == null) throw new Exception("Brand not found: " + brandId);
        // entity is set before the base class uses it, so favourites, notes and sharing act on
        // this brand.
        entity = brand;
        searchTerm = uri.getQueryParameter("q");
        if (!trackingDisabled) {
            AnalyticsTracker.getInstance().trackView(brand);
        }

        rootView = inflater.inflate(R.layout.fragment_brand_details, container, false);
        layoutInflater = inflater;
        logoView = rootView.findViewById(R.id.brand_details_logo_iv);
        // The title view doubles as the favourite button and the summary view.
        favoriteButton = rootView.findViewById(R.id.brand_details_title);
        summaryView = favoriteButton;
        companyButton = rootView.findViewById(R.id.brand_details_companybt);
        webView = rootView.findViewById(R.id.brand_details_info);
        titleView = (TextView) rootView.findViewById(R.id.notes_view);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        mediaContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
        gallery = (SymeVexCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        gallery.setOnItemClickListener(new GalleryItemClickListener());
        // The runnable is posted rather than run, so the keyboard is hidden after the layout is
        // attached.
        new Handler().post(hideKeyboardRunnable);
        return rootView;
    }

    @Override
    protected void loadInBackground() {
        // Without a company id, company stays null and the company button stays hidden.
        if (!TextUtils.isEmpty(brand.getFirmaId())) {
            company = AppDatabase.INSTANCE.findCompany(brand.getFirmaId());
        }
    }

    @Override
    protected void populateViews() {
        File logoFile = StorageManager.INSTANCE.getBrandFile(brand.getLogo());
        // Placeholder logos are not shown, even when a file for them exists.
        if (logoFile != null && !"placeholder.png".equals(brand.getLogo())) {
            showLogo(logoView, logoFile);
        }
        setFavoriteButtonLegacy(brand.getTitle(), brand, this);

        if (company != null) {
            companyButton.setText(company.getTitle());
            // The click listener is set only here, so onClick reaches the company branch only when
            // a company is loaded.
            companyButton.setOnClickListener(this);
            companyButton.setVisibility(View.VISIBLE);
        }
        // The returned buttons are kept for the identity checks in onClick.
        webButton = setupButton(brand.getWeb(), R.id.brand_details_webbt, this);
        emailButton = setupButton(brand.getEmail(), R.id.brand_details_emailbt, this);
        addressButton = setupButton(brand.getFullAddress(), R.id.brand_details_addressbt, this);
        phoneButton = setupButton(brand.getPhone(), R.id.brand_details_phonebt, this);
        mobileButton = setupButton(brand.getMobilePhone(), R.id.brand_details_mobilebt, this);
        faxButton = setupButton(brand.getFax(), R.id.brand_details_faxbt, this);

        if (!TextUtils.isEmpty(brand.getInfo())) {
            loadHtmlContent(brand.getInfo(), R.id.brand_details_info_container);
        }
        showEntityImage(brand);
        loadGalleryImagesLegacy(brand);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // The favourite button is checked first. Each other branch either acts directly (company,
        // web, address) or produces an intent that is started at the end.
        if (v.equals(favoriteButton)) {
            updateFavoriteIconLegacy(brand, brand.fetchCount());
        } else if (v.equals(companyButton)) {
            listener.openUri(UriUtils.spaceUri(company.getKey()));
        } else if (v.equals(webButton)) {
            openResourceUri(brand.getWeb());
        } else if (v.equals(addressButton)) {
            showMapsDialog(brand.getFullAddress());
        } else if (v.equals(emailButton)) {
            intent = createMailIntent(brand.getEmail());
        } else if (v.equals(phoneButton)) {
            intent = createCallIntent(brand.getPhone());
        } else if (v.equals(mobileButton)) {
            intent = createCallIntent(brand.getMobilePhone());
        } else if (v.equals(faxButton)) {
            intent = createFaxIntent(brand.getFax());
        }
        if (intent != null) {
            // Mail, call and fax intents are all started in this one place, through
            // startActivitySafely.
            startActivitySafely(intent);
        }
    }

    @Override
    public boolean onMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            // The note editor is opened by a URI of the brand id under the brand host.
            listener.openUri(UriUtils.idTypeUri(brand.getId(), SymeVexCFApp.getInstance().uriHostBrand));
            return true;
        } else if (item.getItemId() == R.id.default_menu_share) {
            shareEntity(brand);
            return true;
        }
        return super.onMenuItem(item);
    }

    @Override
    protected String splashId() {
        String splashId = super.splashId();
        // The base's splash id wins; the brand's own splash id is used only when the base gives
        // none and the brand is loaded.
        return TextUtils.isEmpty(splashId) && brand != null ? brand.getSplashId() : splashId;
    }

    @Override
    protected String getFileName() {
        // Picture note names combine the URI host, brand key and current time. For host b and key
        // K1 the name is b_K1_, then the formatted time and .jpg.
        return uri.getHost() + "_" + brand.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }
}
