/*
 * Shows one person's detail screen. createContentView must run first: it checks the uri, creates
 * the handler and finds the views. loadInBackground then fetches the person, talks and companies
 * and posts name, info line and picture changes through that handler. populateViews fills the
 * buttons, company rows, sessions, HTML info and social links. onClick routes each button to an
 * intent, dialog or favorite update for the loaded person.
 */
package app.details;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ExhibitorSync;
import app.database2.AppDatabase;
import app.lecture.Talk;
import app.lookup.RequestFactory;
import app.matchmaking.MatchmakingManager;
import app.model3.Company;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ContactIntents;
import app.util.DetailItemView;
import app.util.StringUtils;
import app.util.FragmentRouter;
import app.util.UriUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import symevex.person.Person;

import java.io.File;
import java.util.List;

public class PersonDetailFragment extends DetailFragment implements OnClickListener {
    private Button phoneButton, mobileButton, faxButton, webButton, mailButton, addressButton, addContactButton;
    protected CircleImageView imageView;
    private Handler handler;
    private TextView nameView, companyInfoView, hiddenDetailsView;
    private View infoSeparator;
    private Person person;
    private List<Talk> sessions;
    private List<Company> companies;

    /**
     * Adds one clickable row per linked company; a click opens that company's space uri through
     * the listener. It returns at once on an empty list and expects companies to be loaded
     * already.
     */
    private void addCompanies(LayoutInflater inflater, View view) {
        if (companies.isEmpty()) return;
        final LinearLayout container = view.findViewById(R.id.person_details_companies_container);
        int count = container.getChildCount();
        // Keeps the first child and drops every later one, so repeated population does not stack
        // rows; with 4 children, removeViews(1, 3) leaves one.
        if (count > 1) {
            container.removeViews(1, container.getChildCount() - 1);
        }
        container.setVisibility(View.VISIBLE);
        final SectionHeaderView header = view.findViewById(R.id.person_details_companies_text);
        // The singular label is used only for exactly one company; any larger count gets the
        // plural.
        header.setText(getString(companies.size() == 1 ? R.string.company_text : R.string.companies_text));

        for (int i = 0; i < companies.size(); i++) {
            final Company company = companies.get(i);
            final DetailItemView companyItem = new DetailItemView(inflater, container, getResources());
            companyItem.setTexts(company.getTitle());
            companyItem.setLeftImageFile(StorageManager.INSTANCE.getLogoFile(company.getLogo()));
            final View row = companyItem.getView();
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    final Uri uri = UriUtils.spaceUri(company.getKey());
                    listener.openUri(uri);
                }
            });
            container.addView(row);
        }
    }

    @Override
    protected void populateViews() {
        // The favorite button appears only when person favorites are enabled and this person is
        // editable; otherwise it is hidden.
        if (AppSettings.isPersonFavoritesEnabled() && person.isEditable()) {
            setFavoriteButton(getString(getFavoriteLabel()), person, this);
        } else {
            favoriteButton.setVisibility(View.GONE);
        }
        webButton = setupButton(person.getWeb(), R.id.person_details_web, this);
        addressButton = setupButton(person.getFullAddress(), R.id.person_details_addressbt, this);
        // A label is passed only when the person has contact info, and null otherwise, so the
        // save-contact button depends on there being data to export.
        addContactButton = setupButton(person.hasContactInfo() ? getString(R.string.save_details_text) : null, R.id.person_details_add_contact, this);
        phoneButton = setupButton(person.getPhone(), R.id.person_details_phone, this);
        mobileButton = setupButton(person.getMobilePhone(), R.id.person_details_mobile, this);
        faxButton = setupButton(person.getFax(), R.id.person_details_fax, this);
        mailButton = setupButton(person.getEmail(), R.id.person_details_mail, this);

        hiddenDetailsView = rootView.findViewById(R.id.person_details_hidden_details_info);
        // Contact buttons are hidden when the hide setting is on and the user has neither finished
        // auth nor is a matchmaking user. The notice is then shown only if at least one of the
        // four values is non-empty, so it never appears for a person with no contact data.
        if (AppSettings.isPersonHideContactDataEnabled() && !ExhibitorSync.getInstance().isVmpAuthFinished() && !MatchmakingManager.isMatchmakingUser()) {
            hideView(phoneButton);
            hideView(mobileButton);
            hideView(faxButton);
            hideView(mailButton);
            if (!StringUtils.isEmpty(person.getPhone()) || !StringUtils.isEmpty(person.getMobilePhone()) || !StringUtils.isEmpty(person.getFax()) || !StringUtils.isEmpty(person.getEmail())) {
                showView(hiddenDetailsView);
            } else {
                hideView(hiddenDetailsView);
            }
        } else {
            hideView(hiddenDetailsView);
        }

        // Uses the inflater stored in createContentView.
        addCompanies(layoutInflater, rootView);

        LinearLayout container = rootView.findViewById(R.id.person_details_sessions_container);
        populateSessionList(container, sessions, R.string.talk_lecture_text, R.string.talk_lectures_text);

        String info = person.getInfo();
        // HTML info is loaded only for non-empty text.
        if (!TextUtils.isEmpty(info)) {
            loadHtmlContent(info, R.id.person_details_info_container);
        }

        LinearLayout socialContainer = rootView.findViewById(R.id.person_details_social_container);

        populateSocialButtons(socialContainer, R.id.person_details_social_container_buttons, person, layoutInflater);
    }

    @Override
    protected void loadInBackground() throws Exception {
        String id = FragmentRouter.getId(uri);
        // A missing id or an unknown person throws and aborts the load before any view is touched.
        if (TextUtils.isEmpty(id)) throw new Exception("ID is missing");
        person = RequestFactory.fetchPerson(id);
        if (person == null) {
            throw new Exception("Person not found");
        }
        // A tracking failure is only logged, so analytics can never stop the details from loading.
        try {
            AnalyticsTracker.getInstance().trackView(person);
        } catch (Exception e) {
            AppLogger.error(e);
        }

        setTextOrHide(handler, nameView, person.getDisplayName());

        // Builds the line under the name. With position P and company C it is "P <separator> C";
        // with only one, just that value; with neither, it stays empty.
        String company = "";
        if (!StringUtils.isEmpty(person.getPosition())) {
            company = person.getPosition();
            if (!StringUtils.isEmpty(person.getCompany())) {
                company += " " + getString(R.string.person_detail_info_separator) + " " + person.getCompany();
            }
        } else if (!StringUtils.isEmpty(person.getCompany())) {
            company = person.getCompany();
        }

        setTextOrHide(handler, companyInfoView, company);
        // The separator is hidden only when the info line is empty.
        if (company.isEmpty()) handler.post(this::hideInfoSeparator);

        String imgName = person.getPicture();
        // With no file the default drawable is shown without the circular crop. If a file exists
        // but its bitmap cannot be decoded, nothing is posted and the image stays unchanged.
        File file = StorageManager.INSTANCE.getPersonFile(imgName);
        if (file != null) {
            final BitmapDrawable imgDrawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
            if (imgDrawable.getBitmap() != null) {
                handler.post(new Runnable() {
                    public void run() {
                        imageView.setDisableCircularTransformation(false);
                        imageView.setImageDrawable(imgDrawable);
                    }
                });
            }
        } else {
            handler.post(new Runnable() {
                public void run() {
                    imageView.setDisableCircularTransformation(true);
                    imageView.setImageResource(R.drawable.person_big);
                }
            });
        }
        // Talks are fetched only when the app has talks enabled; otherwise sessions stays null
        // when handed to populateSessionList.
        if (SymeVexCFApp.getInstance().hasTalksEnabled()) {
            sessions = RequestFactory.fetchTalksMatching(person.getId());
        }

        if (person instanceof Person)
            companies = AppDatabase.INSTANCE.findCompaniesByPerson(person.getId());

        person.prepare();
    }

    @Override
    public void buildMenu(Menu menu) {
        // The base menu is built only once a menu exists and the person has loaded.
        if (menu != null && person != null) {
            super.buildMenu(menu);
        }
    }

    /**
     * Dispatches on the clicked view. The favorite button saves the person, updates the icon with
     * the save result and relabels. The web button opens the web value. Other buttons build an
     * intent, which stays null for an unmatched view, and pass it to startActivitySafely.
     */
    public void onClick(View v) {
        if (v.equals(favoriteButton)) {
            updateFavoriteIcon(person, person.save());
            favoriteButton.setText(getFavoriteLabel());
        } else if (v.equals(webButton)) {
            openResourceUri(person.getWeb());
        } else {
            Intent intent = null;
            if (v.equals(phoneButton)) {
                intent = createCallIntent(person.getPhone());
            } else if (v.equals(mobileButton)) {
                intent = createCallIntent(person.getMobilePhone());
            } else if (v.equals(faxButton)) {
                intent = createFaxIntent(person.getFax());
            } else if (v.equals(mailButton)) {
                intent = createMailIntent(person.getEmail());
            } else if (v.equals(addressButton)) {
                // The company name, when present, goes on its own line above the address in the
                // maps dialog. The early return skips starting an activity.
                String prefix = person.getCompany();
                String text = person.getFullAddress();
                if (!TextUtils.isEmpty(prefix)) {
                    text = prefix + "\n" + text;
                }
                showMapsDialog(text);
                return;
            } else if (v.equals(addContactButton)) {
                intent = ContactIntents.createContactIntent(person);
                // The export is tracked as soon as the contact intent is built, before the
                // activity is started.
                AnalyticsTracker.getInstance().trackExport(person);
            }
            startActivitySafely(intent);
        }
    }

    /**
     * Index 4 gives the complete label and index 8 the delete label; any other index gives the add
     * label.
     */
    private int getFavoriteLabel() {
        switch (person.getIndex()) {
            case 4:
                return R.string.fav_complete_text;
            case 8:
                return R.string.fav_delete_text;
            default:
                return R.string.fav_add_text;
        }
    }

    public int getLayoutId() {
        return R.menu.menu_person_fragment;
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) throws Exception {
        // Without a uri the screen cannot be built, so this throws before anything is inflated.
        if (uri == null) throw new Exception("Invalid uri");
        // The handler belongs to the thread running this method; loadInBackground posts all of its
        // view updates to it.
        handler = new Handler();
        rootView = layoutInflater.inflate(R.layout.fragment_person_details, viewGroup, false);
        this.layoutInflater = layoutInflater;
        final TextView titleView = rootView.findViewById(R.id.person_details_name);
        // The name view also acts as the summary view.
        summaryView = titleView;
        nameView = titleView;
        companyInfoView = rootView.findViewById(R.id.person_details_company_info);
        infoSeparator = rootView.findViewById(R.id.person_details_info_separator);
        imageView = rootView.findViewById(R.id.person_details_image);
        favoriteButton = rootView.findViewById(R.id.person_details_fav_button);
        webView = rootView.findViewById(R.id.person_details_info);
        return rootView;
    }

    private void hideInfoSeparator() {
        hideView(infoSeparator);
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected String getFileName() {
        // Needs a loaded person; the name has the form "dbr_<key>_<formatted now>.jpg".
        return "dbr_" + person.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }

    @Override
    protected boolean requiresLogin() {
        // Person details open without login.
        return false;
    }
}
