/*
 * Shows one matchmaking partner's profile and the actions available for that person.
 * loadInBackground resolves the current user and the person, taking the person from the user's
 * known people or, failing that, from a blocking server lookup. It also precomputes
 * interestsByCategory. populateViews then fills the contact buttons, the header texts, the
 * contact-request area and the interests section. Interests go into a WebView as HTML when a
 * stored template exists, and otherwise into three native containers as TextViews. A receiver
 * registered while the fragment is resumed switches the screen to the confirmed state, and
 * calendar-permission results lead to a free-slot request whose answer opens a slot picker.
 */
package app.matchmaking;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import app.topics.Topic;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.details.DetailFragment;

import app.util.UriUtils;
import app.util.FragmentRouter;
import app.util.MatchmakingUtils;
import app.util.ContactIntents;
import app.util.StringUtils;
import app.util.AnalyticsTracker;

import app.model2.LoadMode;
import app.model4.Person;
import app.model4.ChoiceStore;
import app.model4.UserProfile;
import app.model4.CalendarRange;
import app.topics.TopicQuery;
import app.themefilter.FilterEntry;
import app.lookup.RequestFactory;
import app.matchmaking2.AppointmentRequests;
import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;
import app.settings.AppLogger;
import app.settings.AppSettings;
import network.ResultCallback;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class MatchmakingPersonDetailFragment extends DetailFragment implements View.OnClickListener {

    /**
     * Listens for the CONFIRM action and reacts only when the intent's peer_id equals the shown
     * person's id, so confirmations for other people are ignored. Any exception is logged and not
     * thrown out of onReceive.
     */
    class PeerChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String peerId = intent.getStringExtra("peer_id");
                // person can still be null when a broadcast arrives before loading finished; that
                // case falls through without touching the views.
                if (peerId != null && person != null && peerId.equals(person.getId())) {
                    refreshActionButtons();
                }
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }
    }

    /**
     * Set in loadInBackground; null when nobody is logged in, and reset to null after a 403 from
     * connectUser or excludeRecommendation.
     */
    private UserProfile currentUser;
    /**
     * Stays null when the lookup fails, which makes populateViews navigate back instead of
     * rendering.
     */
    private Person person;
    private CircleImageView imageView;
    private ViewGroup genericContainer;
    private ViewGroup offerContainer;
    private ViewGroup searchContainer;
    /**
     * Keyed by theme key; each ChoiceStore holds the person's lists per choice key, with lists
     * longer than one entry already reduced by FilterEntry.resolveFilterTree. Built in
     * loadInBackground, read by renderInterests, and null when the person has no themes.
     */
    private HashMap<String, ChoiceStore> interestsByCategory;
    private TextView nameText;
    private TextView companyInfoText;
    private TextView roleInfoText;
    private TextView headlineText;
    private View infoSeparator;

    private Button phoneButton;
    private Button mobileButton;
    private Button faxButton;
    private Button webButton;
    private Button linkedinButton;
    private Button twitterButton;
    private Button instagramButton;
    private Button facebookButton;
    private Button mailButton;
    private Button addContactButton;
    private Button acceptRequestButton;
    private Button openChatButton;
    private Button videoChatButton;
    private Button stopRecommendingButton;
    private Button appointmentButton;
    private ViewGroup contactRequestContainer;
    private EditText contactRequestInput;
    private Button contactRequestButton;
    private TextView contactRequestText;
    private TextView contactRequestLanguageText;
    private WebView interestsWebView;
    /**
     * One receiver instance, registered in onResume and unregistered in onPause.
     */
    private PeerChangeReceiver peerReceiver = new PeerChangeReceiver();
    /**
     * Used only to look up a theme's title; item lists are loaded through new TopicQuery instances
     * built from the entry ids.
     */
    private TopicQuery contentHelper = new TopicQuery();

    /**
     * Renders the default choices of one theme. In HTML mode it returns an h3 heading plus a ul
     * fragment. In native mode it adds TextViews to genericContainer as a side effect and returns
     * an empty string. It returns "" when the store is null, has no default ids, or the theme
     * title is empty.
     */
    private String buildInterestSectionHtml(String theme, ChoiceStore categoryEntries, boolean html, List<String> commonValues) {
        final StringBuilder sb = new StringBuilder();
        if (categoryEntries != null) {
            final List<String> entryIds = categoryEntries.getDefault();
            if (entryIds != null && entryIds.size() > 0) {
                Topic category = contentHelper.findTopic(LoadMode.LIST, theme);
                String categoryHeader = category.getTitle();
                // This return comes before anything is appended or made visible, so a theme
                // without a title leaves no partial output behind.
                if (TextUtils.isEmpty(categoryHeader)) return "";
                if (html) {
                    sb.append("<h3 class='egcfMMHeaderText'>");
                    sb.append("<span>");
                    sb.append(TextUtils.htmlEncode(categoryHeader));
                    sb.append("</span>");
                    sb.append("</h3>");
                } else {
                    // Making the container visible here also makes renderInterests skip on any
                    // later call, because its guard checks this visibility.
                    genericContainer.setVisibility(View.VISIBLE);
                    TextView header = new TextView(getContext());
                    genericContainer.addView(header);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    header.setText(categoryHeader);
                    final int color = ContextCompat.getColor(getContext(), R.color.primary_color);
                    header.setTextColor(color);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    // addView just above gave the header layout params generated by the container;
                    // the cast expects LinearLayout params, and the 8 is a pixel margin.
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) header.getLayoutParams();
                    llp.bottomMargin = 8;
                }
                // A new query over the entry ids loads each topic in detail mode, preserving
                // whatever order loadTopics returns.
                List<Topic> topics = new TopicQuery(entryIds).loadTopics(LoadMode.DETAIL);
                if (html) sb.append("<ul>");
                for (Topic item : topics) {
                    if (html) {
                        String css = "";
                        // Ids also present in the current user's list get the egcfMMCommonInterest
                        // class, which marks shared interests for the template's CSS.
                        if (commonValues != null && commonValues.contains(item.getId()))
                            css = "egcfMMCommonInterest";
                        sb.append("<li class='");
                        sb.append(css);
                        sb.append("'><a>");
                        sb.append(TextUtils.htmlEncode(String.valueOf(item.getTitle())));
                        sb.append("</a></li>");
                    } else {
                        TextView itemText = new TextView(getContext());
                        itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        itemText.setText("\u2022 " + item.getTitle());
                        genericContainer.addView(itemText);
                    }
                }
                if (html) sb.append("</ul>");
            }
        }
        return sb.toString();
    }

    /**
     * Renders one theme's offer or search list. In HTML mode it returns headings plus a ul
     * fragment. In native mode it adds a bold header and the entries to the given container and
     * returns "". showParentTitle is true only for the first theme in a category that produced
     * output.
     */
    private String buildOfferSearchSectionHtml(String theme, List<String> values, ViewGroup container, boolean html, List<String> commonValues, boolean showParentTitle) {
        final StringBuilder sb = new StringBuilder();
        if (values != null && values.size() > 0) {
            List<Topic> entries = new TopicQuery(values).loadTopics(LoadMode.DETAIL);
            String mainThemeTitle = contentHelper.findTopic(LoadMode.LIST, theme).getTitle();
            // The title is checked after the topics are loaded; an empty title drops the whole
            // section, even when entries exist.
            if (TextUtils.isEmpty(mainThemeTitle)) return "";
            if (html) {
                if (showParentTitle) {
                    // In HTML mode the container's own views are not shown, but its first child,
                    // which must be a SectionHeaderView, supplies the category heading text.
                    SectionHeaderView parentTitle = (SectionHeaderView) container.getChildAt(0);
                    sb.append("<h3 class='egcfMMHeaderText'>");
                    sb.append("<span>");
                    sb.append(TextUtils.htmlEncode(String.valueOf(parentTitle.getText())));
                    sb.append("</span>");
                    sb.append("</h3>");
                }
                sb.append("<h3 class='egcfMMTitleText'>");
                sb.append(TextUtils.htmlEncode(mainThemeTitle));
                sb.append(":");
                sb.append("</h3>");
                StringBuilder itemsBuilder = new StringBuilder();
                for (Topic item : entries) {
                    String css = "";
                    if (commonValues != null && commonValues.contains(item.getId()))
                        css = "egcfMMCommonInterest";
                    itemsBuilder.append("<li class='");
                    itemsBuilder.append(css);
                    itemsBuilder.append("'><a>");
                    itemsBuilder.append(TextUtils.htmlEncode(String.valueOf(item.getTitle())));
                    itemsBuilder.append("</a></li>");
                }
                // The ul is emitted only when at least one topic was loaded; otherwise only the
                // theme title heading remains.
                if (itemsBuilder.length() > 0) {
                    sb.append("<ul>");
                    sb.append(itemsBuilder);
                    sb.append("</ul>");
                }
            } else {
                container.setVisibility(View.VISIBLE);
                TextView header = new TextView(getContext());
                container.addView(header);
                // The cast relies on the container producing LinearLayout params for the header
                // added just above; the margins are in pixels.
                LinearLayout.LayoutParams hllp = (LinearLayout.LayoutParams) header.getLayoutParams();
                hllp.topMargin = 16;
                hllp.bottomMargin = 8;
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                header.setText(mainThemeTitle);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                // Long lists are shown as a single comma separated line
                if (entries.size() >= 10) {
                    TextView itemText = new TextView(getContext());
                    itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    StringBuilder sb2 = new StringBuilder();
                    // A separator is added after every title except the last, so three titles A, B
                    // and C become "A, B, C".
                    for (int i = 0; i < entries.size(); i++) {
                        sb2.append(entries.get(i).getTitle());
                        if (i < entries.size() - 1) sb2.append(", ");
                    }
                    itemText.setText(sb2.toString());
                    container.addView(itemText);
                } else {
                    // Shorter lists get one bullet TextView per entry at 14sp; for example, nine
                    // entries become nine lines.
                    for (Topic item : entries) {
                        TextView itemText = new TextView(getContext());
                        itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        itemText.setText("\u2022 " + item.getTitle());
                        container.addView(itemText);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fills the interests section once. The guard skips all work if the WebView or any of the
     * three containers is already visible, so repeated populateViews calls do not append duplicate
     * views. HTML mode is chosen when mm_template.html reads as non-empty text.
     */
    private void renderInterests() {
        if (person.themes != null && interestsByCategory != null && interestsWebView.getVisibility() != View.VISIBLE && genericContainer.getVisibility() != View.VISIBLE && offerContainer.getVisibility() != View.VISIBLE && searchContainer.getVisibility() != View.VISIBLE) {
            String template = StorageManager.INSTANCE.readStoredText("mm_template.html");
            boolean isHtml = !TextUtils.isEmpty(template);
            // Theme order comes from the settings list, not from the person's map. Themes absent
            // from interestsByCategory are skipped.
            String[] properties = AppSettings.getMatchmakingThemes();
            StringBuilder sb = new StringBuilder();
            // Each choice key is processed across all themes. Search and offer lists go to their
            // own containers, with the parent title on the first theme that produces output; other
            // keys render the default choices.
            for (String category : ChoiceStore.keys()) {
                boolean isFirstEntry = true;
                for (String theme : properties) {
                    ChoiceStore values = interestsByCategory.get(theme);
                    if (values != null) {
                        // Used only to highlight shared entries; a theme the current user has no
                        // store for gets no highlighting.
                        ChoiceStore commonValues = this.currentUser.themes.get(theme);
                        if (category == "search" || category == "offer") {
                            // The highlight list is the current user's opposite choice from
                            // invertChoice, so the person's entries in one category are compared
                            // with the user's entries in the inverted one.
                            String html = buildOfferSearchSectionHtml(theme, values.getList(category), category == "offer" ? offerContainer : searchContainer, isHtml, commonValues != null ? commonValues.getList(ChoiceStore.invertChoice(category)) : null, isFirstEntry);
                            // isFirstEntry turns false only after non-empty HTML, so the parent
                            // heading appears once per category. In native mode the returned
                            // string is always empty, so the flag stays true.
                            if (!TextUtils.isEmpty(html)) {
                                isFirstEntry = false;
                                sb.append(html);
                            }
                        } else {
                            if (values.hasDefault()) {
                                sb.append(buildInterestSectionHtml(theme, values, isHtml, commonValues != null ? commonValues.getDefault() : null));
                            }
                        }
                    }
                }
            }
            // In native mode the builder stays empty, because the helpers already added views
            // directly to the containers.
            if (isHtml) {
                // The three template placeholders are replaced: content with the built sections,
                // title with the HTML-encoded name, and extra CSS with nothing.
                String html = template
                        .replace("${CONTENT}", sb.toString())
                        .replace("${TITLE}", TextUtils.htmlEncode(person.getName()))
                        .replace("${EXTRA_CSS}", "");
                interestsWebView.getSettings().setJavaScriptEnabled(true);
                interestsWebView.getSettings().setAllowFileAccess(true);
                // Loading with the base URL from DetailFragment lets relative references in the
                // template resolve against it.
                interestsWebView.loadDataWithBaseURL(DetailFragment.getBaseUrl(), html, "text/html", "UTF-8", null);
                interestsWebView.setVisibility(View.VISIBLE);
                // The surrounding info panel is made visible only in HTML mode; native mode relies
                // on the containers set visible by the helpers.
                getView().findViewById(R.id.person_details_info_container).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs from the Glide failure listener. It posts to the main looper so the view change happens
     * on the UI thread whichever thread delivers the failure. It then turns off the circular
     * transformation of the given view.
     */
    private void retryImageLoad(final CircleImageView imageView) {
        if (imageView != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                disableCircularImage(imageView);
            });
        }
    }

    /**
     * Returns busy slots from the calendar chosen by ContactIntents.findCalendar as objects with
     * "from" and "to" strings in "yyyy-MM-dd HH:mm", using the device's default time zone.
     * Deleted, all-day and cancelled events are excluded in the query.
     */
    private JSONArray readCalendarSlots() {
        ContactIntents.CalendarInfo account = ContactIntents.findCalendar(getContext());
        final String[] FIELDS = {CalendarContract.Events._ID, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};
        final String WHERE_EVENTS = CalendarContract.Events.CALENDAR_ID + " = ?"
                + " AND " + CalendarContract.Events.DELETED + " != 1"
                + " AND " + CalendarContract.Events.ALL_DAY + " != 1"
                + " AND " + CalendarContract.Events.STATUS + " != " + CalendarContract.Events.STATUS_CANCELED;
        Date now = new Date();
        // The query spans all dates; the loop below applies the time filter. Column indexes 1 and
        // 2 follow FIELDS, so they read DTSTART and DTEND in epoch milliseconds.
        Cursor thisYearCursor = getContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, FIELDS, WHERE_EVENTS, new String[]{account.getCalendarId()}, null);
        JSONArray array = new JSONArray();
        while (thisYearCursor.moveToNext()) {
            long dtStart = thisYearCursor.getLong(1);
            long dtEnd = thisYearCursor.getLong(2);
            // Only upcoming events shorter than a day are reported as busy slots
            if (now.getTime() <= dtStart && dtEnd - dtStart < TimeUnit.DAYS.toMillis(1)) {
                // For example, an upcoming event from 10:00 to 11:30 yields one entry, while a
                // 30-hour event or one that started before now is skipped.
                JSONObject json = new JSONObject();
                Calendar fromCal = Calendar.getInstance();
                fromCal.setTimeInMillis(dtStart);
                Calendar toCal = Calendar.getInstance();
                toCal.setTimeInMillis(dtEnd);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    json.put("from", df.format(fromCal.getTime()));
                    json.put("to", df.format(toCal.getTime()));
                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Registers for the CONFIRM action only; a failure while registering is printed and not
     * rethrown.
     */
    private void registerPeerReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            getContext().registerReceiver(peerReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after calendar permission was granted. It sends the local busy slots under the key
     * "user1" to requestFreeSlots; a JSON error is printed and no request is sent.
     */
    private void fetchFreeSlots() {
        try {
            JSONArray calArray = readCalendarSlots();
            JSONObject json = new JSONObject();
            json.put("user1", calArray);
            requestFreeSlots(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the contact confirmed locally and shows the confirmed-state buttons. Views are
     * null-checked because the broadcast may arrive before populateViews ran. Video chat also
     * needs the feature setting and an explicit true from the person.
     */
    private void refreshActionButtons() {
        // Setting the flag on the person also affects later reads, such as the next populateViews,
        // which then hides the contact-request area and shows the appointment button.
        person.matchConfirmed = true;
        if (openChatButton != null) openChatButton.setVisibility(View.VISIBLE);
        if (videoChatButton != null)
            videoChatButton.setVisibility(AppSettings.isNeverEnabled() && person.videoChatEnabled != null && person.videoChatEnabled ? View.VISIBLE : View.GONE);
        if (contactRequestContainer != null)
            contactRequestContainer.setVisibility(View.GONE);
    }

    /**
     * Called after loadInBackground. A null person means the load failed, so the screen navigates
     * back. Otherwise it sets up every button and text, chooses the contact-request state, fills
     * appointments and interests, and only then shows the root view.
     */
    @Override
    protected void populateViews() {
        super.populateViews();
        if (person == null) {
            listener.navigateBack();
            return;
        }
        // The favorite button is offered only when favorites are enabled and the person is
        // editable; otherwise it is hidden.
        if (AppSettings.isPersonFavoritesEnabled() && person.isEditable()) {
            setFavoriteButton(getString(getFavoriteButtonTextRes()), person, this);
        } else {
            favoriteButton.setVisibility(View.GONE);
        }
        phoneButton = setupButton(person.getPhone(), R.id.person_details_phone, this);
        mobileButton = setupButton(person.getMobilePhone(), R.id.person_details_mobile, this);
        faxButton = setupButton(person.getFax(), R.id.person_details_fax, this);
        webButton = setupButton(person.getWeb(), R.id.person_details_web, this);
        linkedinButton = setupButton(person.getLinkedin(), R.id.person_details_linkedin, this);
        twitterButton = setupButton(person.getTwitter(), R.id.person_details_twitter, this);
        instagramButton = setupButton(person.getInstagram(), R.id.person_details_instagram, this);
        facebookButton = setupButton(person.getFacebook(), R.id.person_details_facebook, this);
        mailButton = setupButton(person.getEmail(), R.id.person_details_mail, this);
        String saveDetailsText = null;
        // saveDetailsText stays null when the person has no contact info, and is passed to
        // setupButton like the other values.
        if (person.hasContactInfo()) saveDetailsText = getString(R.string.save_details_text);
        addContactButton = setupButton(saveDetailsText, R.id.person_details_add_contact, this);
        acceptRequestButton = setupButton(getText(R.string.mm_accept_request).toString(), R.id.person_accept_request, this);
        // Accept is shown only for a person who is not yet confirmed but has a contact URL.
        acceptRequestButton.setVisibility(!person.matchConfirmed && !TextUtils.isEmpty(person.getContactUrl()) ? View.VISIBLE : View.GONE);
        stopRecommendingButton = setupButton(getText(R.string.mm_stop_recommending).toString(), R.id.person_stop_recommending, this);
        stopRecommendingButton.setVisibility(UserApi.hasContact(person.getId()) ? View.VISIBLE : View.GONE);
        openChatButton = setupButton(getText(R.string.mm_open_chat).toString(), R.id.person_details_chat, this);
        // Chat is hidden only when the person is unconfirmed and has no contact URL, so an
        // unconfirmed person with a contact URL still gets the button.
        openChatButton.setVisibility(!person.matchConfirmed && TextUtils.isEmpty(person.getContactUrl()) ? View.GONE : View.VISIBLE);
        videoChatButton = setupButton(getText(R.string.mm_open_video).toString(), R.id.person_details_video_chat, this);
        // Video chat needs isNeverEnabled, a confirmed match and videoChatEnabled explicitly true;
        // a null Boolean counts as off.
        videoChatButton.setVisibility(AppSettings.isNeverEnabled() && person.matchConfirmed && person.videoChatEnabled != null && person.videoChatEnabled ? View.VISIBLE : View.GONE);
        appointmentButton = setupButton(getText(R.string.mm_make_appointment).toString(), R.id.person_details_appointment, this);
        appointmentButton.setVisibility(person.matchConfirmed ? View.VISIBLE : View.GONE);
        // Without a picture the circular transformation is turned off before Glide runs, and Glide
        // then shows the person_big placeholder.
        if (person.getPicture() == null || person.getPicture().isEmpty()) {
            disableCircularImage(imageView);
        } else {
            imageView.setDisableCircularTransformation(false);
        }
        com.bumptech.glide.Glide.with(getContext()).load(person.getPicture()).apply(new RequestOptions().placeholder(R.drawable.person_big)).listener(createImageLoadListener()).into(imageView);
        nameText.setText(person.getName());
        // Example: company X with position Y gives "X <separator> Y"; position only gives "Y"; if
        // neither is set, the text view is hidden.
        String companyInfo = "";
        if (!StringUtils.isEmpty(person.getCompany())) {
            companyInfo = person.getCompany();
            if (!StringUtils.isEmpty(person.getPosition()))
                companyInfo += " " + getString(R.string.person_detail_info_separator) + " " + person.getPosition();
        } else if (!StringUtils.isEmpty(person.getPosition()))
            companyInfo = person.getPosition();
        boolean companyRoleEmpty = companyInfo.isEmpty();
        if (!companyRoleEmpty) companyInfoText.setText(companyInfo);
        else hideView(companyInfoText);

        String roleInfo = person.getRoleName();
        boolean roleEmpty = TextUtils.isEmpty(roleInfo);
        if (roleEmpty) hideView(roleInfoText);
        else roleInfoText.setText(roleInfo);

        boolean headlineEmpty = TextUtils.isEmpty(person.getHeadline());
        if (headlineEmpty) hideView(headlineText);
        else {
            showView(headlineText);
            String headline = "\"" + person.getHeadline() + "\"";
            headlineText.setText(headline);
        }
        // The separator is hidden only when company, role and headline are all hidden.
        if (headlineEmpty && roleEmpty && companyRoleEmpty) hideView(infoSeparator);
        // Four states: confirmed hides the request area; requested without a contact URL shows the
        // pending text; not yet requested wires up sending; requested with a contact URL leaves
        // the area as inflated.
        if (person.matchConfirmed) {
            contactRequestContainer.setVisibility(View.GONE);
        } else if (person.matchRequested && TextUtils.isEmpty(person.getContactUrl())) {
            contactRequestButton.setVisibility(View.GONE);
            contactRequestInput.setVisibility(View.GONE);
            contactRequestText.setText(R.string.mm_contact_request_pending);
        } else if (!person.matchRequested) {
            // The language name is rendered in the app's current language; for example, a person
            // language "de" viewed with "en" reads "German".
            if (!TextUtils.isEmpty(person.getLang())) {
                Locale currentLocale = new Locale(AppSettings.getCurrentLanguage());
                String personLangName = new Locale(person.getLang()).getDisplayLanguage(currentLocale);
                if (!TextUtils.isEmpty(personLangName)) {
                    contactRequestLanguageText.setText(String.format(getString(R.string.mm_contact_request_preferred_language), personLangName));
                    contactRequestLanguageText.setVisibility(View.VISIBLE);
                }
            }
            contactRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request is sent only after the user confirms in this dialog; cancelling,
                    // or touching outside the dialog, does nothing.
                    Dialog dialog = new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.mm_send_contact_request_confirmation, person.getName()))
                            .setTitle(R.string.mm_matchmaking)
                            .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface interface_, int i) {
                                    // Sends the typed message from the current user to the person.
                                    // A 403 resets the matchmaking confirmation and leaves the
                                    // screen, a 410 reports the user as not found, and any other
                                    // status shows a network error.
                                    UserApi.sendMessage(getContext(), new ResultCallback() {
                                        @Override
                                        public void onStatus(int status, String message) {
                                            if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                                                MatchmakingUtils.resetAndNotifyConfirmationLost();
                                                listener.navigateBack();
                                            } else if (status == HttpURLConnection.HTTP_GONE) {
                                                MatchmakingUtils.showErrorResource(getContext(), R.string.mm_error_user_not_found);
                                            } else {
                                                MatchmakingUtils.showNetworkError(getContext());
                                            }
                                        }

                                        @Override
                                        public void onSuccess(String response) {
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                // The controls are disabled and relabeled only when
                                                // handleErrorWithToast returns false, which keeps a
                                                // second request from being sent from this screen.
                                                if (!MatchmakingUtils.handleErrorWithToast(json, getContext())) {
                                                    contactRequestButton.setEnabled(false);
                                                    contactRequestInput.setEnabled(false);
                                                    contactRequestButton.setText(R.string.mm_contact_request_send);
                                                }
                                            } catch (JSONException e) {
                                                AppLogger.error(e);
                                            }
                                        }

                                        @Override
                                        public void onError(Exception error) {
                                            MatchmakingUtils.showNetworkError(getContext());
                                        }
                                    }, currentUser.getId(), person.getId(), contactRequestInput.getText().toString());
                                }
                            })
                            .setCancelable(true)
                            .create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });
        }
        // Fills the appointments section from RequestFactory.fetchFiltered(person), with singular
        // and plural label resources.
        LinearLayout appointmentsContainer = rootView.findViewById(R.id.person_details_appointment_container);
        populateSessionList(appointmentsContainer, RequestFactory.fetchFiltered(person), R.string.appointment_text, R.string.appointments_text);
        renderInterests();
        // The root view was set to GONE in createContentView, so the screen appears only after
        // everything above is filled.
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Waits on a semaphore for the network callback, so calling it on the thread that delivers
     * that callback would never return. It throws when the uri carries no id. On success it leaves
     * person and interestsByCategory ready for populateViews.
     */
    @Override
    protected void loadInBackground() throws Exception {
        currentUser = ApiBase.getCurrentUser(getContext());
        final String personId = FragmentRouter.getId(uri);
        if (TextUtils.isEmpty(personId)) {
            throw new Exception("ID is missing");
        }
        if (currentUser != null) {
            person = currentUser.findPerson(personId);
            if (person == null) {
                // Wait here until the person lookup has answered
                Semaphore lock = new Semaphore(0);
                // Every callback path releases the semaphore exactly once, so acquire returns on
                // error, on any status and on success.
                UserApi.connectUser(getContext(), false, new ResultCallback() {

                    @Override
                    public void onError(Exception e) {
                        MatchmakingUtils.showNetworkError(getContext());
                        lock.release();
                    }

                    @Override
                    public void onStatus(int status, String s) {
                        // A 403 clears currentUser and resets the confirmation, so the later null
                        // person makes populateViews navigate back.
                        if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                            currentUser = null;
                            MatchmakingUtils.resetAndNotifyConfirmationLost();
                        } else {
                            MatchmakingUtils.showNetworkError(getContext());
                        }
                        lock.release();
                    }

                    @Override
                    public void onSuccess(String response) {
                        AppLogger.info(response);
                        try {
                            JSONObject json = new JSONObject(response);
                            // person is assigned only when the response carries no error;
                            // otherwise it stays null and the not-found path below is taken.
                            if (!MatchmakingUtils.handleErrorWithToast(json, getContext()))
                                person = Person.fromJson(json);
                        } catch (JSONException e) {
                            AppLogger.error(MatchmakingPersonDetailFragment.class, e);
                        }
                        lock.release();
                    }
                }, currentUser.getId(), personId);
                lock.acquire();
                if (person == null) {
                    AppLogger.info("Person not found: " + personId);
                    // person stays null here, so populateViews later takes the back path
                    // instead of rendering.
                    return;
                }
            }
            // For each theme and choice key, the person's list is copied. Lists with more than one
            // entry are passed through resolveFilterTree together with the current user's
            // inverted-choice list, while single-entry lists are kept as they are.
            if (person.themes != null) {
                interestsByCategory = new HashMap<>();
                for (String categoryKey : person.themes.keySet()) {
                    ChoiceStore currentCatValues = person.themes.get(categoryKey);
                    ChoiceStore categoryEntries = new ChoiceStore();
                    ChoiceStore commonValues = currentUser.themes.get(categoryKey);
                    for (String attributeKey : ChoiceStore.keys()) {
                        List<String> mainValues = currentCatValues.getList(attributeKey);
                        List<String> commonValues2 = commonValues != null ? commonValues.getList(ChoiceStore.invertChoice(attributeKey)) : null;
                        if (mainValues != null) {
                            if (mainValues.size() > 1) {
                                mainValues = FilterEntry.resolveFilterTree(categoryKey, mainValues, commonValues2);
                            }
                            categoryEntries.setList(attributeKey, mainValues);
                        }
                    }
                    interestsByCategory.put(categoryKey, categoryEntries);
                }
            }
        } else {
            // Without a logged-in user the error message is posted to the main thread; person
            // stays null, so populateViews navigates back.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> {
                showNotLoggedIn();
            });
        }
        // Tracking failures are logged so they cannot fail the load.
        try {
            if (person != null) AnalyticsTracker.getInstance().trackView(person);
        } catch (Exception e) {
            AppLogger.error(e);
        }

    }

    /**
     * Paging items are added only once a person is loaded and a menu exists.
     */
    @Override
    public void buildMenu(Menu menu) {
        if (menu == null || person == null) return;
        updatePagingMenuItems(menu);
    }

    /**
     * Registered in onResume and unregistered in onPause, so only a visible fragment reacts to
     * confirmations.
     */
    @Override
    public void onResume() {
        registerPeerReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterPeerReceiver();
        super.onPause();
    }

    /**
     * When calendar permission is denied, free slots are still requested, but with an empty JSON
     * object instead of local busy slots.
     */
    @Override
    public void showPermissionDenied(int requestCode) {
        super.showPermissionDenied(requestCode);
        requestFreeSlots(new JSONObject());
    }

    protected String buildSocialUrl(String baseUrl, String targetNickName) {
        if (!UriUtils.isHttpUrl(targetNickName)) {
            if (!targetNickName.startsWith("@") && targetNickName.contains("/")) {
                return UriUtils.withHttp(targetNickName);
            }
            return "https://www." + baseUrl + ".com/" + (targetNickName.startsWith("@") ? targetNickName.substring(1) : targetNickName);
        }
        return targetNickName;
    }

    /**
     * Branches that open a URI or call the server return early. The phone, mobile, fax, mail and
     * add-contact branches fall through to startActivitySafely with the intent they built.
     */
    @Override
    public void onClick(View view) {
        Intent newIntent = null;
        if (view.equals(favoriteButton)) {
            // The result of person.save() drives the icon, and the label is re-read through
            // getFavoriteButtonTextRes from the person's index.
            updateFavoriteIcon(person, person.save());
            favoriteButton.setText(getFavoriteButtonTextRes());
            return;
        } else if (view.equals(webButton)) {
            openResourceUri(person.getWeb());
            return;
        } else if (view.equals(linkedinButton)) {
            openResourceUri(buildSocialUrl("linkedin", person.getLinkedin()));
            return;
        } else if (view.equals(twitterButton)) {
            openResourceUri(buildSocialUrl("twitter", person.getTwitter()));
            return;
        } else if (view.equals(instagramButton)) {
            openResourceUri(buildSocialUrl("instagram", person.getInstagram()));
            return;
        } else if (view.equals(facebookButton)) {
            openResourceUri(buildSocialUrl("facebook", person.getFacebook()));
            return;
        } else if (view.equals(phoneButton)) {
            newIntent = createCallIntent(person.getPhone());
        } else if (view.equals(mobileButton)) {
            newIntent = createCallIntent(person.getMobilePhone());
        } else if (view.equals(faxButton)) {
            newIntent = createFaxIntent(person.getFax());
        } else if (view.equals(mailButton)) {
            newIntent = createMailIntent(person.getEmail());
        } else if (view.equals(addContactButton)) {
            newIntent = ContactIntents.createContactIntent(person);
        } else if (view.equals(acceptRequestButton)) {
            // A malformed or missing contact URL is logged instead of crashing the click.
            try {
                listener.openUri(Uri.parse(person.getContactUrl()));
            } catch (Exception e) {
                AppLogger.error(e);
            }
            return;
        } else if (view.equals(openChatButton)) {
            listener.openUri(UriUtils.exhibitorUri(person));
            return;
        } else if (view.equals(appointmentButton)) {
            listener.openUri(UriUtils.appointmentRequestUri(person.getId()));
            return;
        } else if (view.equals(videoChatButton)) {
            // The chat URI carries both user ids, the person's name, initials computed from that
            // name, and the picture.
            listener.openUri(UriUtils.buildPlainChatUri(currentUser.getId(), person.getId(), person.getName(), StringUtils.initials(person.getName()), person.getPicture()));
            return;

        } else if (view.equals(stopRecommendingButton)) {
            // On success the button is hidden and a toast is shown if the fragment still has a
            // context. A 403 clears currentUser and leaves the screen, and a 410 reports the user
            // as not found.
            UserApi.excludeRecommendation(getContext(), new ResultCallback() {
                @Override
                public void onStatus(int status, String message) {
                    if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                        currentUser = null;
                        MatchmakingUtils.resetAndNotifyConfirmationLost();
                        listener.navigateBack();
                    } else if (status == HttpURLConnection.HTTP_GONE) {
                        MatchmakingUtils.showErrorResource(getContext(), R.string.mm_error_user_not_found);
                    } else {
                        MatchmakingUtils.showNetworkError(getContext());
                    }
                }

                @Override
                public void onSuccess(String response) {
                    stopRecommendingButton.setVisibility(View.GONE);
                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.mm_stopped_recommending, Toast.LENGTH_LONG).show();

                }

                @Override
                public void onError(Exception error) {
                    MatchmakingUtils.showNetworkError(getContext());
                }
            }, currentUser.getId(), person.getId());

        }
        // Also reached after the stop-recommending branch and for unmatched views, with newIntent
        // still null.
        startActivitySafely(newIntent);
    }

    /**
     * Requires a uri. It inflates the layout, caches the views that the other methods use, and
     * returns the root as GONE until populateViews shows it.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) throws Exception {
        if (uri == null) {
            throw new Exception("Invalid uri");
        }
        View view = inflater.inflate(R.layout.fragment_matchmaking_person_details, container, false);
        imageView = view.findViewById(R.id.person_details_image);
        genericContainer = view.findViewById(R.id.person_details_generic_container);
        searchContainer = view.findViewById(R.id.person_details_search_container);
        offerContainer = view.findViewById(R.id.person_details_offer_container);
        interestsWebView = view.findViewById(R.id.person_details_interests);
        nameText = view.findViewById(R.id.person_details_name);
        companyInfoText = view.findViewById(R.id.person_details_company_info);
        roleInfoText = view.findViewById(R.id.person_details_role_info);
        headlineText = view.findViewById(R.id.person_details_headline);
        infoSeparator = view.findViewById(R.id.person_details_info_separator);
        favoriteButton = view.findViewById(R.id.person_details_fav_button);
        contactRequestContainer = view.findViewById(R.id.contact_request_container);
        contactRequestInput = view.findViewById(R.id.contact_request_text_input);
        contactRequestButton = view.findViewById(R.id.contact_request_button);
        contactRequestText = view.findViewById(R.id.contact_request_text);
        contactRequestLanguageText = view.findViewById(R.id.contact_request_language_text);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Maps the person's index to a label: 4 gives the complete text, 8 gives the delete text, and
     * any other value gives the add text.
     */
    private int getFavoriteButtonTextRes() {
        switch (person.getIndex()) {
            case 4:
                return R.string.fav_complete_text;
            case 8:
                return R.string.fav_delete_text;
            default:
                return R.string.fav_add_text;
        }
    }

    /**
     * Both callbacks return false so Glide keeps its normal handling of the target. A failure with
     * a non-null model logs the message and turns off the circular transformation; a null model
     * only returns false.
     */
    private RequestListener<Drawable> createImageLoadListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (model != null) {
                    try {
                        String message = "";
                        if (e != null) {
                            e.printStackTrace();
                            message = e.getMessage();
                        }
                        AppLogger.info("Glide onLoadFailed in MatchmakingPersonDetailFragment " + message);
                        retryImageLoad(imageView);
                        return false;
                    } catch (Exception ex) {
                        AppLogger.error(ex);
                    }
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
    }

    private static void disableCircularImage(final CircleImageView imageView) {
        imageView.setDisableCircularTransformation(true);
    }

    private void showNotLoggedIn() {
        MatchmakingUtils.showErrorResource(getContext(), R.string.mm_error_not_logged_in);
    }

    /**
     * Expects a JSON array of objects with id, from and to, where from and to are epoch
     * milliseconds, and turns it into CalendarRange slots for a SlotPickerDialog. If the response
     * is not an array, it is parsed as an object so a server error can be shown; otherwise a
     * network error appears.
     */
    private void requestFreeSlots(JSONObject json) {
        AppointmentRequests.findFreeSlots(getContext(), person, json, new ResultCallback() {

            @Override
            public void onSuccess(String response) {
                try {
                    final JSONArray json = new JSONArray(response);
                    List<CalendarRange> slots = new ArrayList<>();
                    for (int i = 0; i < json.length(); i++) {
                        Calendar cFrom = Calendar.getInstance();
                        Calendar cTo = Calendar.getInstance();
                        cFrom.setTimeInMillis(json.getJSONObject(i).getLong("from"));
                        cTo.setTimeInMillis(json.getJSONObject(i).getLong("to"));
                        int id = json.getJSONObject(i).getInt("id");
                        slots.add(new CalendarRange(id, cFrom, cTo));
                    }
                    // When the picker completes, the person's chat URI is opened, the same one the
                    // chat button uses.
                    SlotPickerDialog dialog = new SlotPickerDialog(slots, person, () -> {
                        openPersonUri();
                    });
                    dialog.show(getFragmentManager(), null);

                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (MatchmakingUtils.handleErrorWithToast(jsonObject, getContext())) return;
                        AppLogger.logNetworkError("findFreeSlots", e);
                        MatchmakingUtils.showNetworkError(getContext());
                    } catch (JSONException e1) {
                        AppLogger.logNetworkError("findFreeSlots", e1);
                        MatchmakingUtils.showNetworkError(getContext());

                    }
                }
            }

            private void openPersonUri() {
                listener.openUri(UriUtils.exhibitorUri(person));

            }

            @Override
            public void onError(Exception e) {
                MatchmakingUtils.showNetworkError(getContext());
            }

            // Every non-success status, including 403, is shown as a generic network error here.
            @Override
            public void onStatus(int status, String message) {
                MatchmakingUtils.showNetworkError(getContext());
            }
        });
    }

    /**
     * Pairs with the registration in onResume; it runs in onPause.
     */
    private void unregisterPeerReceiver() {
        getContext().unregisterReceiver(peerReceiver);
    }

    /**
     * Returns the menu resource for this screen through the layout-id hook.
     */
    @Override
    public int getLayoutId() {
        return R.menu.menu_person_fragment;
    }

    /**
     * Always true, so readiness never delays this fragment.
     */
    @Override
    protected boolean isReady() {
        return true;
    }

    /**
     * Returns null, so this screen names no file.
     */
    @Override
    protected String getFileName() {
        return null;
    }

    /**
     * Calendar access is granted here, so the local busy slots can be read and sent.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        fetchFreeSlots();
    }

    /**
     * The screen always requires a logged-in user; loadInBackground still handles a missing user
     * by showing an error.
     */
    @Override
    protected boolean requiresLogin() {
        return true;
    }
}
