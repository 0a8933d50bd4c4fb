/*
 * Shows the detail screen for one exhibitor company. createContentView inflates the layout, and
 * loadExhibitor resolves the company from the fragment uri, records analytics and binds the static
 * views. loadInBackground then fills the topic, brand, person, license, job and download lists and
 * builds product and vehicle sections into pendingRows. populateViews turns that data into visible
 * sections, buttons and cross-references. Expand states of the collapsible sections live in
 * fields: onSaveInstanceState saves them, and restoreState reads them back before the view is
 * created. onClick, onCreateDialog and onMenuItem route user actions to URIs opened through the
 * listener or to platform intents.
 */
package app.details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.gallery.GalleryItemClickListener;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import app.api.ExhibitorSync;
import app.api.LoadListener;
import app.api.VmpAuthProvider;
import app.database2.AppDatabase;
import app.dialog2.AppointmentRequestDialog;
import app.exhibitor.SubExhibitorQuery;
import app.jobs.Job;
import app.listitem.ProductItemHolder;
import app.listitem.VehicleViewHolder;
import app.lookup.RequestFactory;
import app.lecture.PrivateTalk;
import app.model2.FlaggedItem;
import app.model2.Item;
import app.model2.LoadMode;
import app.model3.Brand;
import app.model3.Category;
import app.model3.Company;
import app.ordering.SortOrder;
import app.ordering.TitleComparator;
import app.query.FirmaQuery;
import app.query.ProductItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.topics.Topic;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ContactIntents;
import app.util.DetailItemView;
import app.util.FragmentRouter;
import app.util.PermissionHelper;
import app.util.UriUtils;

import symevex.person.Person;

import app.vehicles.NoteItem;
import app.vehicles.VehicleQuery;

import app.license.License;
import app.license.LicenseQuery;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the one click handler for every button it registers with setOnClickListener(this),
 * telling them apart by identity in onClick. It is also the LoadListener: onComplete opens the
 * contact page and onFailed ignores the error.
 */
public class ExhibitorDetailsFragment extends BaseProductFragment implements OnClickListener, LoadListener {
    /**
     * These are the Bundle keys for the saved expand states. The products key holds the whole
     * per-title map filled by addSection, not a single boolean.
     */
    private static String productsExpandedKey = "productsExpanded";
    private static String brandsExpandedKey = "brandsExpanded";
    private static String themesLicenseExpandedKey = "themesLicenseExpanded";
    private static String jobListExpandedKey = "jobListExpanded";
    /**
     * Each pair joins a topic to its license. populateViews groups consecutive pairs that share
     * the same License object under one license row, so the order returned by LicenseQuery
     * matters. The list stays null when the licenses feature is off.
     */
    private List<Pair<Topic, License>> licenses;
    /**
     * Stays null when the jobs feature is off, so populateViews skips the jobs section.
     */
    private List<Job> jobs;
    private Button pressButton;
    private LinearLayout productsContainer;
    private LinearLayout vehiclesContainer;
    /**
     * Set by loadExhibitor. It must be non-null before loadInBackground and populateViews run,
     * because both dereference it without a check.
     */
    private Company exhibitor = null;
    /**
     * Section views built in loadInBackground by addSection wait here until populateViews attaches them to
     * productsContainer and clears the list.
     */
    private List<LinearLayout> pendingRows = new ArrayList<>();
    /**
     * Maps a section title to whether its collapsible list is expanded. The toggle listeners from
     * addSection write it, and addSection reads it when a section is built, so two sections with
     * the same title share one state.
     */
    private HashMap<String, Boolean> themeExpandedStates = new HashMap<>();
    private TextView themeNameView;
    private Button matGroupButton;
    /**
     * Filled in populateViews by one of two branches. Dialog 9 in onCreateDialog indexes it by the
     * tapped row, so it must be filled before matGroupButton can open that dialog.
     */
    private List<Category> merchandiseGroups;
    private Button parentButton;
    /**
     * Set in loadInBackground and used in populateViews without a null check.
     */
    private List<Category> themes;
    private List<Brand> brands;
    private List<Person> persons;
    /**
     * Restored from the Bundle, updated by the brands toggle listener and applied with setState
     * each time populateViews runs; licensesExpanded and jobsExpanded follow the same path.
     */
    private boolean brandsExpanded;
    private boolean licensesExpanded;
    private Button linkedExhibitorsButton;
    private Button mainExhibitorButton;
    private Button webButton;
    private Button emailButton;
    private Button addressButton;
    private Button exportButton;
    private Button phoneButton;
    private Button mobileButton;
    private Button faxButton;
    private Button appointmentButton;
    private Button cameraButton;
    /**
     * Holds the press-info rows for this company. populateViews opens it, onClick reads it, and
     * onDestroyView closes it.
     */
    private Cursor companiesCursor;
    private RelativeLayout logoWrapper;
    private boolean jobsExpanded;
    private LinearLayout singleLogoWrapper;
    private ImageView singleLogoImageView;
    private LinearLayout participatingExhibitorsContainer;
    private RelativeLayout keyVisualWrapper;
    private ImageView logoKeyVisualImageView;
    private CardView logoKeyVisualWrapper;
    private ImageView keyVisualImageView;

    /**
     * When the jobs feature is off, jobs is left untouched, so the null check in populateViews
     * skips the section.
     */
    private void loadJobs() {
        if (SymeVexCFApp.getInstance().hasJobsEnabled()) {
            jobs = RequestFactory.fetchJobs(exhibitor.getId());
        }
    }

    /**
     * When the licenses feature is off, licenses is left untouched, so the null check in
     * populateViews skips the section.
     */
    private void loadLicenses() {
        if (SymeVexCFApp.getInstance().hasLicensesEnabled()) {
            licenses = new LicenseQuery().queryByCompany(exhibitor.getId());
        }
    }

    /**
     * Picks one of three layouts from the main exhibitor id. An empty or "-1" id hides both
     * buttons. A main exhibitor gets either a co-exhibitor button (without flag 8) or a one-time
     * list of its sub-exhibitors (with flag 8). A company with a valid parent id gets a button
     * naming its main exhibitor. If none of these cases match, both buttons keep their previous
     * state.
     */
    private void updateCrossReferenceButtons() {
        if (TextUtils.isEmpty(exhibitor.getMainExhibitorId()) || ("-1".equalsIgnoreCase(exhibitor.getMainExhibitorId()))) {
            this.linkedExhibitorsButton.setVisibility(View.GONE);
            this.mainExhibitorButton.setVisibility(View.GONE);
            return;
        }
        if (exhibitor.isMainExhibitor()) {
            if (!exhibitor.hasFlag(8)) {
                this.linkedExhibitorsButton.setText(getString(R.string.company_text_co_exhibitor));
                this.linkedExhibitorsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the space detail view, keyed by this company's key, its main
                        // exhibitor id and its title.
                        listener.openUri(UriUtils.spaceDetailUri(exhibitor.getKey(), exhibitor.getMainExhibitorId(), exhibitor.getTitle()));
                    }
                });
                this.linkedExhibitorsButton.setVisibility(View.VISIBLE);
            } else if (this.participatingExhibitorsContainer.getVisibility() != View.VISIBLE) {
                SubExhibitorQuery q = new SubExhibitorQuery(exhibitor.getKey(), exhibitor.getMainExhibitorId());
                ArrayList<Item> companies = q.loadItems(LoadMode.LIST);
                // The comparator flag is true only when the default sort order puts numeric titles
                // first, so this list follows the app-wide title ordering.
                Collections.sort(companies, new TitleComparator(AppSettings.defaultSortOrder == SortOrder.S_ORDER_NUMERICS_FIRST));
                for (int i = 0; i < companies.size(); i++) {
                    // The item is copied into a final local each pass, so every click listener
                    // opens its own row's company.
                    final Item item = companies.get(i);
                    // Each row is given the same view id as its container.
                    DetailItemView div = new DetailItemView(LayoutInflater.from(getContext()), this.participatingExhibitorsContainer, getResources(), false);
                    div.setTexts(item.getTitle());
                    div.getView().setId(R.id.exhibitor_details_participating_exhibitors);
                    div.getView().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.openUri(UriUtils.spaceUri(item.getId()));
                        }
                    });
                    this.participatingExhibitorsContainer.addView(div.getView());
                }
                this.participatingExhibitorsContainer.setVisibility(View.VISIBLE);
            }
            // A main exhibitor never shows the main-exhibitor button, whichever of the two
            // branches above ran.
            this.mainExhibitorButton.setVisibility(View.GONE);
        } else if (exhibitor.hasValidParentId()) {
            this.mainExhibitorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openUri(UriUtils.spaceUri(exhibitor.getMainExhibitorId()));
                }
            });
            // The main company is dereferenced without a check, so this branch expects it to exist
            // in the database.
            Company main = AppDatabase.INSTANCE.findCompany(exhibitor.getMainExhibitorId());

            String text;
            // Flag 8 on the main company switches the label from main exhibitor to joint
            // exhibitor. The main company's title follows after " : ".
            if (!main.hasFlag(8)) {
                text = getString(R.string.company_text_main_exhibitor) + " : " + main.getTitle();
            } else {
                text = getString(R.string.company_text_joint_exhibitor) + " : " + main.getTitle();
            }
            this.mainExhibitorButton.setText(text);
            this.linkedExhibitorsButton.setVisibility(View.GONE);
            this.mainExhibitorButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits the company's products into innovations (flag 1) and plain products, and queues one
     * section for each through addSection. A group with no items adds nothing, because addSection
     * skips empty lists.
     */
    private void showProducts() {
        // The GONE check blocks a second build. populateViews makes productsContainer visible once
        // the queued rows are attached, so a later loadData does not add the sections again.
        if (SymeVexCFApp.getInstance().hasProductsEnabled() && this.productsContainer.getVisibility() == View.GONE) {
            FirmaQuery query = new FirmaQuery(exhibitor.getId(), null);
            // The raw double cast lets the Item list be used as a ProductItem list; the element
            // types are not checked at this point.
            List<ProductItem> products = (List<ProductItem>) (List) query.loadItems(LoadMode.LIST);
            if (products != null) {
                List<ProductItem> innovations = new ArrayList<>();
                List<ProductItem> items = new ArrayList<>();
                for (ProductItem item : products) {
                    // Each product is cast to FlaggedItem. Flag 1 sends it to the innovations
                    // list; everything else goes to the plain products.
                    if (((FlaggedItem) item).hasFlag(1)) {
                        innovations.add(item);
                    } else {
                        items.add(item);
                    }
                }
                // Innovations are queued before products, so after populateViews attaches
                // pendingRows they appear above the products section.
                addSection(this.productsContainer, getString(R.string.innovations_text), innovations);
                addSection(this.productsContainer, getString(R.string.products_text), items);
            }
        }
    }

    /**
     * Treats the segment value as a bit mask in which the lowest bit stands for SEGMENT1, the next
     * for SEGMENT2, and so on. Under the SEGMENTE root topic's title it adds one row for each set
     * bit whose topic exists. A null or zero value adds nothing and leaves the container as it is.
     */
    private void showSegments() {
        Integer sc = exhibitor.getSegments();
        // The null check must come first, because comparing the Integer with 0 unboxes it.
        if (sc != null && sc != 0) {
            Category root = AppDatabase.INSTANCE.findTopicByPersistentId("SEGMENTE");

            // Without the SEGMENTE root topic, the container stays hidden even when segment bits
            // are set.
            if (root != null) {
                LinearLayout container = rootView.findViewById(R.id.exhibitor_details_segment_container);
                container.setVisibility(View.VISIBLE);

                // A child count of 1 means only the header text view is present, so rows are added
                // once; a later call sees the extra children and skips the build.
                if (container.getChildCount() == 1) {
                    ((TextView) container.getChildAt(0)).setText(root.getTitle());

                    // one step per bit position until the segment mask is used up
                    int segments = sc;
                    int id = 1;
                    // The loop makes one pass per bit position up to the highest set bit, not one
                    // per set bit. For sc = 5 (binary 101) it makes three passes and adds rows
                    // only for SEGMENT1 and SEGMENT3, the set bits, when found in the
                    // database.
                    while (segments != 0) {
                        Category segment = AppDatabase.INSTANCE.findTopicByPersistentId("SEGMENT" + id);
                        if ((segments & 1) != 0 && segment != null) {
                            DetailItemView linkView = new DetailItemView(layoutInflater, container, getResources());
                            linkView.setTexts(segment.getTitle());
                            linkView.setLeftImageFile(StorageManager.INSTANCE.getThemeFile(segment.getLogo()));
                            // Segment rows show only the left logo and get no right-hand image.
                            linkView.setRightImageDrawable(null);

                            container.addView(linkView.getView());
                        }
                        // Shifting drops the bit just handled while id moves to the next SEGMENT
                        // number, so the bit position and topic number stay in step.
                        segments >>= 1;
                        id++;
                    }
                }
            }
        }
    }

    /**
     * Queues one vehicles section. addSection uses vehiclesContainer only as the inflation parent,
     * so the section is appended to productsContainer after the product sections. The guard reads
     * productsContainer's visibility, so vehicles follow the same build-once rule as products.
     */
    private void showVehicles() {
        if (SymeVexCFApp.getInstance().hasVehiclesEnabled() && this.productsContainer.getVisibility() == View.GONE) {
            VehicleQuery query = new VehicleQuery(exhibitor.getId());
            List<ProductItem> vehicles = (List<ProductItem>) (List) query.loadItems(LoadMode.LIST);
            if (vehicles != null) {
                addSection(this.vehiclesContainer, getString(R.string.vehicles_text), vehicles);
            }
        }
    }

    /**
     * Resolves the exhibitor from the fragment uri. FragmentRouter supplies the id, the q
     * parameter becomes searchTerm for later profile links, and track names the referrer. It then
     * looks up the company, follows the parent for flagged entries, records tracking and binds the
     * static views that later methods use. If no company is found, only the title is handled and
     * every view field set here stays null.
     */
    private void loadExhibitor(LayoutInflater inflater) {
        String guid = null;
        String trackReferrer = null;
        if (this.uri != null) {
            guid = FragmentRouter.getId(this.uri);
            this.searchTerm = this.uri.getQueryParameter("q");
            trackReferrer = this.uri.getQueryParameter("track");
        }
        if (!TextUtils.isEmpty(guid)) {
            AppDatabase db = AppDatabase.INSTANCE;
            this.exhibitor = db.findCompany(guid);
            // A company with a parent id and flag 16 is replaced by its parent record, so the
            // screen shows the parent. If that lookup returns null, everything after handleTitle
            // is skipped.
            if (this.exhibitor != null && this.exhibitor.hasParentId()) {
                if (this.exhibitor.hasFlag(16)) {
                    this.exhibitor = db.findCompany(this.exhibitor.getParentId());
                }
            }
        }
        // handleTitle runs even when no company was found.
        handleTitle(this.uri);
        if (this.exhibitor != null) {
            // Setting the base class entity lets the inherited helpers work on this company.
            this.entity = this.exhibitor;
            if (!this.trackingDisabled) {
                // Tracking errors are logged and swallowed, so a failing tracker cannot stop the
                // screen from loading.
                try {
                    // Only the quicklink referrer is also counted as a quicklink click; trackView
                    // runs for every tracked view.
                    if ("quicklink".equals(trackReferrer)) {
                        AnalyticsTracker.getInstance().trackQuicklinkClick(this.exhibitor.getId());
                    }
                    AnalyticsTracker.getInstance().trackView(this.exhibitor);
                } catch (Exception e) {
                    AppLogger.error(e);
                }
            }

            // loadKeyVisual and showLogo use these image views, and both null-check some of them.
            logoWrapper = rootView.findViewById(R.id.exhibitor_details_logo_wrapper);
            singleLogoWrapper = rootView.findViewById(R.id.details_single_logo_image_wrapper);
            singleLogoImageView = rootView.findViewById(R.id.details_single_logo_image);
            keyVisualWrapper = rootView.findViewById(R.id.details_keyvisual_image_wrapper);
            logoKeyVisualImageView = rootView.findViewById(R.id.details_logo_image_keyvisual);
            logoKeyVisualWrapper = rootView.findViewById(R.id.details_logo_image_keyvisual_wrapper);
            keyVisualImageView = rootView.findViewById(R.id.details_keyvisual_image);

            TableLayout standContainer = rootView.findViewById(R.id.exhibitor_details_stand_container);
            populateStandLinksDefault(standContainer, this.exhibitor, inflater);

            // Each label not covered by the stand links gets an extra row with no map target. The
            // label button takes the full width (weight 1), the set-location button is hidden, and
            // a tap shows a toast saying the booth has no map view.
            ArrayList<String> labels = this.exhibitor.getUnmatchedLabels();
            if (labels != null && !labels.isEmpty()) {
                for (String label : labels) {
                    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row_detail_view_stand_link, null);
                    Button standLocationBt = row.findViewById(R.id.details_stand_location_bt);

                    standLocationBt.setVisibility(View.VISIBLE);
                    standLocationBt.setText(label);

                    Button setLocationBt = row.findViewById(R.id.details_set_location_bt);

                    standLocationBt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    setLocationBt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                    setLocationBt.setVisibility(View.GONE);

                    standLocationBt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(getActivity(), getString(R.string.no_map_view_for_booth), Toast.LENGTH_SHORT).show();
                        }
                    });
                    standContainer.addView(row);
                }
                // The container is made visible here only when at least one extra label row was
                // added.
                standContainer.setVisibility(View.VISIBLE);
            }

            LinearLayout socialContainer = rootView.findViewById(R.id.exhibitor_details_social_container);

            populateSocialButtons(socialContainer, R.id.exhibitor_details_social_container_buttons, this.exhibitor, inflater);

            // The title view serves as both the favorite button and the summary view. onClick
            // compares the clicked view with favoriteButton to toggle the favorite.
            this.favoriteButton = rootView.findViewById(R.id.exhibitor_details_title);
            this.summaryView = this.favoriteButton;

            this.appointmentButton = rootView.findViewById(R.id.exhibitor_details_appointment);
            this.appointmentButton.setOnClickListener(this);

            // With token appointment requests on, the button becomes a request button, shown only
            // when the company has a contact URL. Otherwise it leads to a calendar entry and is
            // shown only when talks are enabled and no kiosk timeout is set.
            if (AppSettings.isTokenAppointmentRequestEnabled()) {
                this.appointmentButton.setText(R.string.exhibitor_details_appointment_request);
                this.appointmentButton.setVisibility(exhibitor.getContactUrl() != null ? View.VISIBLE : View.GONE);
            } else {
                this.appointmentButton.setVisibility(SymeVexCFApp.getInstance().hasTalksEnabled() && !AppSettings.isKioskTimeoutSet() ? View.VISIBLE : View.GONE);
            }

            this.pressButton = rootView.findViewById(R.id.exhibitor_details_press);

            this.matGroupButton = rootView.findViewById(R.id.exhibitor_details_matgroupbt);
            this.parentButton = rootView.findViewById(R.id.exhibitor_details_parentbt);
            this.themeNameView = rootView.findViewById(R.id.exhibitor_details_theme_name);
            // Binds the base class note and picture fields to this layout's notes and gallery
            // views; populateViews later attaches the gallery listeners.
            this.titleView = rootView.findViewById(R.id.notes_view);
            this.contentLayout = rootView.findViewById(R.id.notes_container);
            this.mediaContainer = rootView.findViewById(R.id.picture_notes_container);
            this.gallery = rootView.findViewById(R.id.picture_notes_gallery);
            this.linkedExhibitorsButton = rootView.findViewById(R.id.exhibitor_details_linked_exhibitorsbt);
            this.participatingExhibitorsContainer = rootView.findViewById(R.id.exhibitor_details_participating_exhibitors);
            this.mainExhibitorButton = rootView.findViewById(R.id.exhibitor_details_main_exhibitorbt);
        }
    }

    /**
     * Returns true only when a key visual file exists and decodes. In that case it shows the key
     * visual and hides the single logo. A missing file hides the key visual wrapper; a file that
     * fails to decode changes nothing. Either failure returns false. showLogo uses the result to
     * pick which image view gets the logo.
     */
    private boolean loadKeyVisual() {
        if (this.keyVisualImageView != null && this.exhibitor != null) {
            File keyVisCacheFile = StorageManager.INSTANCE.getKeyVisualFile(this.exhibitor.getKeyVisual());
            if (keyVisCacheFile != null) {
                Bitmap bmKeyVisual = decodeBitmapFile(keyVisCacheFile);
                if (bmKeyVisual != null) {
                    this.keyVisualImageView.setImageBitmap(bmKeyVisual);
                    showView(this.keyVisualImageView);
                    showView(this.keyVisualWrapper);
                    hideView(this.singleLogoWrapper);
                    return true;
                }
            } else {
                hideView(this.keyVisualWrapper);
            }
        }
        return false;
    }

    /**
     * When a key visual is shown, the logo goes into the small view over it; otherwise it goes
     * into the single logo view. The two wrappers are then toggled to match. A missing logo file
     * hides the chosen view and the key visual logo card. The last setupLogo argument is true only
     * for the single logo layout.
     */
    private void showLogo(boolean isKeyVisualShown) {
        ImageView imageView;
        if (this.exhibitor != null) {
            File logoCacheFile = StorageManager.INSTANCE.getLogoFile(this.exhibitor.getLogo());
            if (isKeyVisualShown) {
                imageView = this.logoKeyVisualImageView;
            } else {
                imageView = this.singleLogoImageView;
            }
            if (logoCacheFile == null || imageView == null) {
                hideView(imageView);
                hideView(this.logoKeyVisualWrapper);
            } else {
                super.setupLogo(this.logoWrapper, imageView, logoCacheFile, this.exhibitor.getLogoVersion(), !isKeyVisualShown);
            }

            if (isKeyVisualShown) {
                hideView(this.singleLogoWrapper);
                showView(this.keyVisualWrapper);
            } else {
                hideView(this.keyVisualWrapper);
                showView(this.singleLogoWrapper);
            }
        }
    }

    @Override
    String[] getImageTextParts() {
        // The pipe is escaped because split takes a regex, so "a|b" gives two parts. A null or
        // empty text returns null, not an empty array.
        if (this.exhibitor.getImageTexts() != null && this.exhibitor.getImageTexts().length() > 0) {
            return this.exhibitor.getImageTexts().split("\\|");
        }
        return null;
    }

    @Override
    String[] getImageParts() {
        // Same split rule as getImageTextParts: "x.jpg|y.jpg" gives two names.
        if (this.exhibitor.getImages() != null && this.exhibitor.getImages().length() > 0) {
            return this.exhibitor.getImages().split("\\|");
        }
        return null;
    }

    @Override
    File resolveFile(String image) {
        return StorageManager.INSTANCE.getExhibitorFile(image);
    }

    @Override
    String[] getImageDescriptionParts() {
        return null;
    }

    @Override
    protected String getHeaderTitle() {
        return this.exhibitor != null ? this.exhibitor.getTitle() : null;
    }

    @Override
    protected String getLogoBaseUrl() {
        return SymeVexCFApp.getInstance().getExhibitorLogoUrl();
    }

    @Override
    protected String getFileName() {
        // Produces names like <host>_<key>_<formatted now>.jpg; the gallery finds the company by the host.
        return uri.getHost() + "_" + this.exhibitor.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }

    @Override
    protected boolean isTitleEnabled() {
        return true;
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    /**
     * Builds every section that depends on loaded data. Most collapsible sections are filled only
     * while their container is still hidden and then made visible, while the toggle listener and
     * the saved expand state are applied again on each call. After the sections come the theme
     * line, logo, favorite, parent and merchandise buttons, press info, cross-references, profile,
     * persons, queued product rows, gallery, info HTML and contact buttons.
     */
    @Override
    protected void populateViews() {
        if (SymeVexCFApp.getInstance().hasTalksEnabled()) {
            // Talks are fetched again on each call and passed with the singular and plural label
            // resources.
            populateSessionList(
                    rootView.findViewById(R.id.exhibitor_details_talks_container),
                    RequestFactory.fetchTalksBy(exhibitor.getId()),
                    R.string.talk_text,
                    R.string.talks_text);
        }
        // themes is dereferenced directly here and below, so loadInBackground must have run first.
        if (SymeVexCFApp.getInstance().getConfig().isFeatureEnabled("categoryListEnabled") && !themes.isEmpty()) {
            populateCategoriesCollapsible(R.id.exhibitor_details_themes_container, R.id.details_themes, themes);
        }
        // brands is null when the brands feature is off, so this section is skipped.
        if (brands != null && !brands.isEmpty()) {
            LinearLayout container = rootView.findViewById(R.id.exhibitor_details_brands_container);
            final AutoCollapseLinearLayout autoCollapseLinearLayout = container.findViewById(R.id.brands);
            // The listener is set on every call so brandsExpanded tracks the user's toggles, and
            // onSaveInstanceState can store it.
            autoCollapseLinearLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggle(boolean expanded) {
                    ExhibitorDetailsFragment.this.brandsExpanded = expanded;
                }
            });
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                boolean hasLogos = false;

                // Looks for any brand whose logo is not placeholder.png; setting idx to the size
                // ends the loop at the first hit. Logos are shown for all brands or for none: if
                // one of three brands has a real logo, all three rows get a left image.
                for (int idx = 0; idx < brands.size(); idx++) {
                    Brand brand = brands.get(idx);
                    if (!"placeholder.png".equals(brand.getLogo())) {
                        idx = brands.size();
                        hasLogos = true;
                    }
                }

                for (int idx = 0; idx < brands.size(); idx++) {
                    final Brand brand = brands.get(idx);
                    DetailItemView view = new DetailItemView(this.layoutInflater, container, getResources());
                    view.setTexts(brand.getTitle());
                    if (hasLogos) {
                        view.setLeftImageFile(StorageManager.INSTANCE.getBrandFile(brand.getLogo()));
                    }

                    final View brandView = view.getView();
                    brandView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.openUri(UriUtils.profileUri(brand.getId()));
                        }
                    });

                    autoCollapseLinearLayout.addContentView(brandView);
                }
            }

            // Runs after the build and on every later call, so the restored or toggled state
            // always wins.
            autoCollapseLinearLayout.setState(this.brandsExpanded);
        }
        if (licenses != null && !licenses.isEmpty()) {
            LinearLayout container = rootView.findViewById(R.id.exhibitor_details_licenses_container);
            final AutoCollapseLinearLayout autoCollapseLinearLayout = container.findViewById(R.id.licenses);
            autoCollapseLinearLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggle(boolean expanded) {
                    ExhibitorDetailsFragment.this.licensesExpanded = expanded;
                }
            });
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                // Licenses are compared by reference, so consecutive pairs sharing one License
                // object form a group. The first pair of a group adds the license row, and every
                // pair adds its topic line. Pairs (T1,A), (T2,A), (T3,B) give A, •T1, •T2,
                // separator, B, •T3.
                License previousLicense = null;
                int idx = 0;
                while (idx < licenses.size()) {
                    Pair<Topic, License> pair = licenses.get(idx);
                    Topic topic = pair.first;
                    final License license = pair.second;
                    DetailItemView view = new DetailItemView(this.layoutInflater, container, getResources(), idx + 1 < licenses.size());

                    if (license != previousLicense) {
                        if (previousLicense != null) {
                            autoCollapseLinearLayout.addContentView(this.layoutInflater.inflate(R.layout.detail_view_list_separator, container, false));
                        }

                        view.setTexts(license.getTitle());
                        view.setLeftImageFile(StorageManager.INSTANCE.getLicenseFile(license.getLicenseId()));
                        view.setRightImageDrawable(null);

                        final View licenseView = view.getView();
                        // Only the very first license row stays visible when the section is
                        // collapsed. Later license rows go into the hidden part, along with every
                        // topic line and any row a separator leads.
                        if (previousLicense != null) {
                            autoCollapseLinearLayout.addHiddenView(licenseView);
                        } else {
                            autoCollapseLinearLayout.addContentView(licenseView);
                        }
                        // Each license row hides its own item separator; groups are divided by the
                        // separator view added above instead.
                        licenseView.findViewById(R.id.detail_view_item_separator).setVisibility(View.GONE);
                        previousLicense = license;
                    }
                    String themeText = topic.getTitle();
                    if (!TextUtils.isEmpty(themeText)) {
                        // Topics with an empty title add no line. The others appear as black,
                        // bullet-prefixed header text in the hidden part.
                        autoCollapseLinearLayout.addHiddenView(createHeaderTextView(container.getContext(), "\u2022 " + themeText, Color.BLACK));
                    }
                    idx++;
                }
            }
            autoCollapseLinearLayout.setState(this.licensesExpanded);
        }
        // Jobs follow the brands pattern: a one-time build guarded by the container's visibility,
        // and a toggle state that is reapplied on every call.
        if (jobs != null && !jobs.isEmpty()) {
            LinearLayout container = rootView.findViewById(R.id.exhibitor_details_jobs_container);
            final AutoCollapseLinearLayout autoCollapseLinearLayout = container.findViewById(R.id.jobs);
            autoCollapseLinearLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggle(boolean expanded) {
                    ExhibitorDetailsFragment.this.jobsExpanded = expanded;
                }
            });
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                for (int idx = 0; idx < jobs.size(); idx++) {
                    final Job job = jobs.get(idx);
                    DetailItemView view = new DetailItemView(this.layoutInflater, container, getResources());
                    view.setTexts(job.getTitle());
                    view.setLeftImageFile(StorageManager.INSTANCE.getJobFile(job.getLogo()));

                    final View jobView = view.getView();
                    jobView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The job row opens the URI that UriUtils.speakerUri builds from the
                            // job id.
                            listener.openUri(UriUtils.speakerUri(job.getId()));
                        }
                    });

                    autoCollapseLinearLayout.addContentView(jobView);
                }
            }
            autoCollapseLinearLayout.setState(this.jobsExpanded);
        }

        // With exactly one topic and a parent id other than "-1", the topic title becomes the
        // theme name. If that title equals the company title, the parent topic's title is used
        // instead, when that topic exists. themes and the parent id must be non-null here.
        if (themes.size() == 1 && !exhibitor.getParentId().equals("-1")) {
            String themeName = themes.get(0).getTitle();
            if (themeName != null && themeName.equals(exhibitor.getTitle())) {
                Category parent = AppDatabase.INSTANCE.findTopicByPersistentId(themes.get(0).getParentId());
                if (parent != null) {
                    themeName = parent.getTitle();
                }
            }
            themeNameView.setVisibility(View.VISIBLE);
            themeNameView.setText(themeName);
        }
        // For featured companies, this overrides any theme name set above. An id starting with
        // "MARKEN." gets the brand-entry text; any other id gets the cross-reference text.
        if (exhibitor.isFeatured()) {
            themeNameView.setVisibility(View.VISIBLE);
            if (exhibitor.getId().startsWith("MARKEN.")) {
                themeNameView.setText(R.string.exhibitor_details_brand_entry);
            } else {
                themeNameView.setText(R.string.exhibitor_details_cross_ref);
            }
        }
        // loadKeyVisual must run first, because its result decides which view showLogo uses.
        showLogo(loadKeyVisual());
        setFavoriteButtonLegacy(exhibitor.getTitle(), exhibitor, this);

        // The listener is always attached, but the button is shown only when there is a parent id.
        // Its text is replaced only for featured companies.
        parentButton.setOnClickListener(this);
        if (exhibitor.hasParentId()) {
            parentButton.setVisibility(View.VISIBLE);
            if (exhibitor.isFeatured()) {
                Company c = AppDatabase.INSTANCE.findCompany(exhibitor.getParentId());
                if (c != null) {
                    parentButton.setText(getString(R.string.cross_ref_see) + " " + c.getTitle());
                } else {
                    parentButton.setText(R.string.exhibitor_details_cross_ref);
                }
            }
        }

        showSegments();

        // With the merchandise list feature off, the topic groups of the company or its parent
        // only drive matGroupButton, whose dialog lists them. With the feature on, sections are
        // built inline just once, guarded by merchandiseGroups still being null, and only for
        // companies without a parent.
        if (!SymeVexCFApp.getInstance().getConfig().isFeatureEnabled("merchandiseListEnabled")) {
            String personalGroupId = exhibitor.getId();
            if (exhibitor.hasParentId()) {
                personalGroupId = exhibitor.getParentId();
            }
            this.merchandiseGroups = AppDatabase.INSTANCE.findTopicsByCompanyGroup(personalGroupId);
            if (!this.merchandiseGroups.isEmpty()) {
                this.matGroupButton.setVisibility(View.VISIBLE);
                this.matGroupButton.setOnClickListener(this);
            }
        } else if (!exhibitor.hasParentId() && merchandiseGroups == null) {
            AppDatabase db = AppDatabase.INSTANCE;
            merchandiseGroups = db.findTopicsByCompanyGroup(exhibitor.getId());
            if (!merchandiseGroups.isEmpty()) {
                // Maps every group's root id to this company; the map goes to
                // populateThemeSections together with the groups and any further company topics.
                Map<String, Company> personalGroupMap = new HashMap<>();
                for (Category category : merchandiseGroups) {
                    personalGroupMap.put(category.getRootId(), exhibitor);
                }
                List<Category> merchandiseTopics = db.findTopicsByCompany(exhibitor);
                if (!merchandiseTopics.isEmpty()) {
                    merchandiseGroups.addAll(merchandiseTopics);
                }
                populateThemeSections(merchandiseGroups, R.id.exhibitor_details_merchandise_groups_container, exhibitor, personalGroupMap);
            } else {
                // With no company groups, plain company topics are shown, and no group map is
                // passed.
                merchandiseGroups = db.findTopicsByCompany(exhibitor);
                populateThemeSections(merchandiseGroups, R.id.exhibitor_details_merchandise_groups_container, exhibitor, null);
            }
        }

        if (SymeVexCFApp.getInstance().hasPressInfosEnabled()) {
            // The cursor stays open for onClick, which counts its rows to choose between opening
            // one press info and opening a list.
            this.companiesCursor = AppDatabase.INSTANCE.findPressInfosByCompany(this.exhibitor.getId());
            if (this.companiesCursor.getCount() > 0) {
                this.pressButton.setOnClickListener(this);
                this.pressButton.setVisibility(View.VISIBLE);
            }
        }
        // Runs after loadExhibitor has bound both cross-reference buttons and the
        // participating-exhibitors container.
        updateCrossReferenceButtons();

        if (!TextUtils.isEmpty(exhibitor.getProfile())) {
            Button button = rootView.findViewById(R.id.exhibitor_details_profile);
            // When a sync URL is set, the profile button is relabeled and gets the exhibitor icon;
            // otherwise it keeps its layout text.
            if (!TextUtils.isEmpty(VmpAuthProvider.getSyncUrl())) {
                button.setText(R.string.additional_companies);
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_exhibitor, 0, 0, 0);
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // searchTerm comes from the q parameter of the fragment uri and is passed on
                    // to the profile view.
                    Uri uri = UriUtils.stringDataUri(exhibitor.getProfile(), exhibitor.getTitle(), searchTerm);
                    listener.openUri(uri);
                }
            });
        }
        populatePersonList(this.layoutInflater, this.rootView, R.id.exhibitor_details_person_container, this.persons);
        // Attaches the queued sections in queue order: innovations, then products, then vehicles.
        // Clearing the list and showing the container together stop showProducts and showVehicles
        // from building them again.
        if (this.pendingRows != null && !this.pendingRows.isEmpty()) {
            for (LinearLayout row : this.pendingRows) {
                this.productsContainer.addView(row);
            }
            this.pendingRows.clear();
            this.productsContainer.setVisibility(View.VISIBLE);
        }

        this.gallery.setLongClickable(true);
        this.gallery.setOnItemClickListener(new GalleryItemClickListener());
        // The media container is shown only while the gallery adapter holds at least one item, and
        // hidden again when it empties.
        this.gallery.setOnDataChangedListener(new SymeVexCFGallery.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                if (ExhibitorDetailsFragment.this.gallery.getAdapter().getCount() > 0) {
                    ExhibitorDetailsFragment.this.mediaContainer.setVisibility(View.VISIBLE);
                } else {
                    ExhibitorDetailsFragment.this.mediaContainer.setVisibility(View.GONE);
                }
            }
        });
        // An empty or null info hides the info area; otherwise the HTML is loaded into the info
        // container.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            setInfoVisible(true);
            loadHtmlContent(exhibitor.getInfo(), R.id.exhibitor_details_info_container);
        } else {
            setInfoVisible(false);
        }

        // Each button is set up from its field's value. The export button gets a fixed label only
        // when hasContactInfo is true; otherwise it receives null, like a missing field.
        this.webButton = setupButton(exhibitor.getWeb(), R.id.exhibitor_details_webbt, this);
        this.emailButton = setupButton(exhibitor.getEmail(), R.id.exhibitor_details_emailbt, this);
        this.addressButton = setupButton(exhibitor.getFullAddress(), R.id.exhibitor_details_addressbt, this);
        this.exportButton = setupButton(exhibitor.hasContactInfo() ? getString(R.string.save_details_text) : null, R.id.exhibitor_details_export, this);
        this.phoneButton = setupButton(exhibitor.getPhone(), R.id.exhibitor_details_phonebt, this);
        this.mobileButton = setupButton(exhibitor.getMobilePhone(), R.id.exhibitor_details_mobilebt, this);
        this.faxButton = setupButton(exhibitor.getFax(), R.id.exhibitor_details_faxbt, this);

        this.cameraButton = getView().findViewById(R.id.exhibitor_details_camera);
        // The camera button needs three things: photos enabled, the photo button enabled and a
        // camera on the device.
        if (SymeVexCFApp.getInstance().isPhotoEnabled() && SymeVexCFApp.getInstance().isPhotoButtonEnabled() && ContactIntents.isCameraSupported(SymeVexCFApp.getInstance())) {
            this.cameraButton.setVisibility(View.VISIBLE);
            this.cameraButton.setOnClickListener(this);
        } else {
            this.cameraButton.setVisibility(View.GONE);
        }

        showEntityImage(this.exhibitor);
        loadGalleryImagesLegacy(this.exhibitor);
        // Uses downloadItems filled in loadInBackground when the external resources feature is on.
        populateDownloadButtons(layoutInflater);
    }

    @Override
    protected void loadInBackground() throws Exception {
        super.loadInBackground();

        AppDatabase db = AppDatabase.INSTANCE;

        this.themes = db.findCompanyTopics(this.exhibitor.getId());
        if (SymeVexCFApp.getInstance().isBrandsEnabled()) {
            this.brands = db.findBrandsByCompany(this.exhibitor.getId());
        }
        if (SymeVexCFApp.getInstance().hasPersonsEnabled()) {
            this.persons = RequestFactory.fetchPersons(this.exhibitor.getId());
        }
        if (SymeVexCFApp.getInstance().hasExternalResourcesEnabled()) {
            downloadItems = RequestFactory.fetchCompaniesNear(this.exhibitor.getId());
        }

        loadLicenses();
        loadJobs();
        // Products and vehicles are built here but attached only later, in populateViews.
        showProducts();
        showVehicles();
    }

    @Override
    public void refreshUi() {
        super.refreshUi();
        // Invalidating the root view makes it redraw with the state the base class refreshed.
        this.getView().invalidate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the per-title section map and all three section flags, so restoreState can bring
        // back the same expand states.
        outState.putSerializable(productsExpandedKey, this.themeExpandedStates);
        outState.putBoolean(brandsExpandedKey, this.brandsExpanded);
        outState.putBoolean(themesLicenseExpandedKey, this.licensesExpanded);
        outState.putBoolean(jobListExpandedKey, this.jobsExpanded);
    }

    /**
     * Reads only keys that are present, so missing ones keep their defaults of false and an empty
     * map. The map is taken only when the stored value is a HashMap.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(productsExpandedKey)) {
                Serializable state = savedInstanceState.getSerializable(productsExpandedKey);
                if (state != null && state instanceof HashMap) {
                    this.themeExpandedStates = (HashMap) state;
                }
            }
            if (savedInstanceState.containsKey(brandsExpandedKey)) {
                this.brandsExpanded = savedInstanceState.getBoolean(brandsExpandedKey);
            }
            if (savedInstanceState.containsKey(themesLicenseExpandedKey)) {
                this.licensesExpanded = savedInstanceState.getBoolean(themesLicenseExpandedKey);
            }
            if (savedInstanceState.containsKey(jobListExpandedKey)) {
                this.jobsExpanded = savedInstanceState.getBoolean(jobListExpandedKey);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field after closing makes a second call skip the close.
        if (this.companiesCursor != null) {
            this.companiesCursor.close();
            this.companiesCursor = null;
        }
    }

    /**
     * This request code ties the calendar permission request in onClick to the result handled in
     * onPermissionGranted.
     */
    private static final int REQ_CALENDAR_APPOINTMENT = 2;

    /**
     * Request code 2 comes from the appointment button in onClick; every other code goes to the
     * base class, including the camera request.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == REQ_CALENDAR_APPOINTMENT) {
            addToCalendar();
        } else {
            super.onPermissionGranted(requestCode);
        }
    }

    /**
     * Asks ExhibitorSync for a calendar id; -1 shows the unsupported toast and stops. Otherwise it
     * builds an insert intent with the company title, its info, and hall and stand joined by
     * AppUtils.joinNames as location. ExhibitorSync is notified with the id as a string before
     * launch. A failing launch shows a toast and is logged.
     */
    private void addToCalendar() {
        long start = System.currentTimeMillis();
        // one hour appointment starting now
        long end = start + 3600000L;
        long calendarId = ExhibitorSync.getInstance().probeCalendarInsert();
        if (calendarId == -1L) {
            Toast.makeText(getContext(), R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = ContactIntents.createCalendarIntent(this.exhibitor.getTitle(), this.exhibitor.getInfo(), AppUtils.joinNames(this.exhibitor.getHall(), this.exhibitor.getStand()), start, end, calendarId);
        ExhibitorSync.getInstance().setStateAndNotify("" + calendarId, PrivateTalk.class, "title");
        try {
            startActivitySafely(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.calendar_access_failed, Toast.LENGTH_SHORT).show();
            AppLogger.error("handled exception: ", e);
        }
    }

    /**
     * The parent is used only as the layout root for inflation. The finished section is queued in
     * pendingRows, and populateViews appends it to productsContainer. An empty item list adds
     * nothing.
     */
    protected void addSection(LinearLayout parent, final String title, List<ProductItem> sectionItems) {
        // Empty lists return at once, so sections with no items never reach pendingRows.
        if (!sectionItems.isEmpty()) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.detail_view_theme_item, parent, false);
            AutoCollapseLinearLayout collapseLinearLayout = item.findViewById(R.id.detail_view_theme_item_auto_collapse_linear_layout);
            collapseLinearLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggle(boolean expanded) {
                    // The section title is the key, which ties this toggle to the lookup in
                    // themeExpandedStates below.
                    themeExpandedStates.put(title, expanded);
                }
            });
            item.setVisibility(View.VISIBLE);
            // The layout is expected to have its section header as the first child.
            SectionHeaderView sectionView = (SectionHeaderView) item.getChildAt(0);
            sectionView.setText(title, TextView.BufferType.NORMAL);

            int count = 0;
            for (final ProductItem sectionItem : sectionItems) {
                count++;
                // count reaches the list size only on the final item, so only that row gets false
                // as the last argument.
                DetailItemView div = new DetailItemView(inflater, collapseLinearLayout, getResources(), count < sectionItems.size());
                div.setTexts((sectionItem).getTitle());

                // NoteItem entries from the vehicle query take their image from VehicleViewHolder;
                // all other items use the product image.
                File imageFile = sectionItem instanceof NoteItem
                        ? VehicleViewHolder.getVehicleImageFile((NoteItem) sectionItem)
                        : ProductItemHolder.getProductImageFile(sectionItem);

                div.setLeftImageFile(imageFile);

                View view = div.getView();
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Items for which resolveUri returns null do nothing when tapped.
                        Uri uri = resolveUri(sectionItem);
                        if (uri != null) {
                            listener.openUri(uri);
                        }
                    }
                });
                collapseLinearLayout.addContentView(view);
            }
            Boolean expanded = this.themeExpandedStates.get(title);
            // A title with no stored state starts collapsed.
            collapseLinearLayout.setState(expanded != null ? expanded : false);

            this.pendingRows.add(item);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        final Context context = getActivity();
        // Dialog 9 is the one that matGroupButton requests in onClick. It lists the
        // merchandiseGroups titles in order, so the tapped index maps straight back into that
        // list.
        switch (id) {
            case 9:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.mat_group_bt);
                int groupCount = this.merchandiseGroups.size();
                String[] entries = new String[groupCount];
                for (int ix = 0; ix < groupCount; ix++) {
                    entries[ix] = (this.merchandiseGroups.get(ix)).getTitle();
                }
                builder.setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                        dismissRequest();
                        String parentId = exhibitor.getParentId();
                        // A parent id other than "-1" becomes the group id; otherwise this
                        // company's key does. findPersistentCompanyId then resolves the company
                        // for that group and the chosen topic.
                        String groupId = (parentId != null && !parentId.equals("-1")) ? parentId : exhibitor.getKey();
                        Uri uri = UriUtils.spaceUri(AppDatabase.INSTANCE.findPersistentCompanyId(groupId, merchandiseGroups.get(item).getId()));
                        listener.openUri(uri);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                    }
                });
                // Cancelling through back or the cancel button also clears the pending request
                // through dismissRequest.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissRequest();
                    }
                });
                return builder.create();
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    public void onFailed(Exception e, int requestCode) {
    }

    @Override
    public void onClick(View v) {
        Intent launch = null;
        if (v.equals(this.favoriteButton)) {
            // fetchCount supplies the count passed with the company to update the favorite icon.
            updateFavoriteIconLegacy(this.exhibitor, this.exhibitor.fetchCount());
        } else if (v.equals(this.webButton)) {
            openResourceUri(exhibitor.getWeb());
        } else if (v.equals(this.emailButton)) {
            launch = createMailIntent(exhibitor.getEmail());
        } else if (v.equals(this.addressButton)) {
            showMapsDialog(exhibitor.getFullAddress());
            return;
        } else if (v.equals(this.phoneButton)) {
            launch = createCallIntent(exhibitor.getPhone());
        } else if (v.equals(this.mobileButton)) {
            launch = createCallIntent(exhibitor.getMobilePhone());
        } else if (v.equals(this.parentButton)) {
            Uri uri = UriUtils.spaceUri(this.exhibitor.getParentId());
            listener.openUri(uri);
        } else if (v.equals(this.matGroupButton)) {
            requestShowId(9);
        } else if (v.equals(this.pressButton)) {
            // A single press info opens directly by its ID column, found ignoring case. Zero or
            // several rows open a query listing filtered by company id and titled with the infos
            // text.
            if (this.companiesCursor != null) {
                int count = this.companiesCursor.getCount();
                if (count == 1) {
                    this.companiesCursor.moveToFirst();
                    String pressId = this.companiesCursor.getString(AppUtils.getColumnIndexIgnoreCase(this.companiesCursor, "ID"));
                    if (!TextUtils.isEmpty(pressId)) {
                        Uri uri = UriUtils.pressInfoUri(pressId);
                        listener.openUri(uri);
                    }
                } else {
                    Context context = getActivity();
                    Uri uri = UriUtils.appQueryUri(
                            SymeVexCFApp.getInstance().uriHostInfo,
                            new String[]{"title", "companyId"},
                            new String[]{context.getString(R.string.infos_text), this.exhibitor.getId()});
                    listener.openUri(uri);
                }
            }
        } else if (v.equals(this.faxButton)) {
            launch = createFaxIntent(exhibitor.getFax());
        } else if (v.equals(this.appointmentButton)) {
            // With token requests on, a current tag opens the contact page at once; without a tag,
            // AppointmentRequestDialog is shown with this as presenter. Without token requests,
            // calendar permission is requested, and a grant reaches addToCalendar through
            // onPermissionGranted.
            if (AppSettings.isTokenAppointmentRequestEnabled()) {
                if (SymeVexCFApp.getInstance().getCurrentTag() != null) {
                    openContactPage();
                } else {
                    AppointmentRequestDialog dialog = new AppointmentRequestDialog();
                    dialog.setPresenter(this);
                    dialog.show(getActivity().getSupportFragmentManager(), "appreqpassworddialog");
                }
            } else {
                PermissionHelper.requestCalendarPermissions(this, REQ_CALENDAR_APPOINTMENT, -1);
            }

        } else if (v.equals(this.exportButton)) {
            launch = ContactIntents.createExportIntent(this.exhibitor);
            AnalyticsTracker.getInstance().trackExport(this.exhibitor);
        } else if (v.equals(this.cameraButton)) {
            // The grant for this request is handled by the base class, since onPermissionGranted
            // passes every code except 2 on to it.
            PermissionHelper.requestCameraPermission(this, -1);
            return;
        }

        startActivitySafely(launch);
    }

    /**
     * Adds the current tag as an extra path segment when one is set, then appends the #kontakt
     * fragment, while the second URL stays untagged. A contact URL u with tag t opens u/t#kontakt,
     * with u#kontakt as the second argument.
     */
    private void openContactPage() {
        String url = this.exhibitor.getContactUrl();
        String tag = SymeVexCFApp.getInstance().getCurrentTag();
        if (tag != null) {
            url += "/" + tag;
        }
        Uri uri = UriUtils.urlWithTrackUri(url + "#kontakt",
                this.exhibitor.getContactUrl() +
                        "#kontakt", null);
        listener.openUri(uri);
    }

    @Override
    public void onComplete() {
        // Opens the contact page, the same step the appointment button takes when a current tag is
        // set.
        openContactPage();
    }


    @Override
    protected String splashId() {
        // The base value wins unless it is empty, in which case the company's own splash id is
        // used.
        String subtitle = super.splashId();
        if (exhibitor != null && TextUtils.isEmpty(subtitle)) {
            return exhibitor.getSplashId();
        }
        return subtitle;
    }

    @Override
    public boolean onMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            // Adding a note opens the id-type URI for this company under the companies host.
            listener.openUri(UriUtils.idTypeUri(exhibitor.getId(), SymeVexCFApp.getInstance().uriHostCompanies));
            return true;
        } else if (item.getItemId() == R.id.default_menu_share) {
            shareEntity(exhibitor);
            return true;
        }
        return super.onMenuItem(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring first means the expand flags and section map are set before super builds the
        // view and the sections are created.
        restoreState(savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_exhibitor_details, parent, false);
        this.layoutInflater = inflater;

        webView = rootView.findViewById(R.id.exhibitor_details_companyinfo);
        logoContainer = rootView.findViewById(R.id.exhibitor_logo_container);
        logoContainerFirst = rootView.findViewById(R.id.exhibitor_logo_container_first);
        productsContainer = rootView.findViewById(R.id.exhibitor_details_products_container);
        vehiclesContainer = rootView.findViewById(R.id.exhibitor_details_vehicles_container);
        thumbnailContainer = rootView.findViewById(R.id.exhibitor_details_extres_container);

        new Handler().post(hideKeyboardRunnable);

        loadExhibitor(inflater);
        return rootView;
    }
}
