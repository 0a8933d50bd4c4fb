/*
 * Shows the matchmaking web page and drives it through javascript: calls, rendering one of three
 * states: 0 with no usable profile, 1 while unconfirmed, 2 once confirmed. Login callbacks are
 * handled in loadInBackground on a worker thread. There, profiles from LinkedIn, a bookfair
 * service or an attendee-profile endpoint become a vCard, optionally with a downloaded photo,
 * which saveContact caches as the current user and uploads. Links on the page that use the app
 * scheme and the matchmaking host are caught by shouldOverrideUrl and turned into dialogs, the
 * question wizard or other screens. The fields filterId and filterType, pendingFilters and
 * callbackUrl carry state between these steps.
 */
package app.matchmaking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

import ezvcard.VCard;

import app.api.ExhibitorSync;
import app.api.MatchmakingClient;
import app.api.OAuthProvider;
import app.api.VmpAuthProvider;

import badge.BadgeManager;

import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;

import app.lookup.RequestFactory;

import app.model2.BaseItem;
import app.model2.LoadMode;

import app.model4.ChoiceStore;
import app.model4.Person;
import app.model4.UserProfile;

import app.search.FilterSet;

import app.settings.AppLogger;
import app.settings.AppSettings;

import app.themefilter.FilterEntry;
import app.themefilter.ThemeFilterDialog;

import app.topics.Topic;
import app.topics.TopicQuery;

import app.ui2.WebLoadingFragment;

import app.util.AnalyticsTracker;
import app.util.MatchmakingUtils;
import app.util.ResponseReader;
import app.util.StringUtils;
import app.util.UriUtils;

import app.wizard.DialogConfig;
import app.wizard.WizardDialog;

import network.ResultCallback;

import apis.OAuthDefaults;
import builder.OAuthServiceBuilder;
import com.bumptech.glide.Glide;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import oauth.OAuth2AccessToken;
import oauthservice.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingFragment extends WebLoadingFragment implements ThemeFilterDialog.FilterResultListener, MatchmakingListener, Refreshable {

    /**
     * handleConfirmation compares the login source with these two values to choose between the
     * bookfair-style completion alert and the registration path.
     */
    private final String mybookfairSource = "mybookfair";
    private final String b2cSource = "b2c";

    /**
     * The projection asks for the id, the localized names and the profile picture streams, which
     * are the fields applyLinkedInProfile reads.
     */
    protected final String linkedInProfileUrl = "https://api.linkedin.com/v2/me?projection=(id,localizedFirstName,localizedLastName,profilePicture(displayImage~:playableStreams))";
    protected final String linkedInEmailUrl = "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))";
    /**
     * Created on the main looper in createContentView so that work running on the thread pool,
     * such as QR code generation, can post WebView calls back to the UI thread.
     */
    private Handler handler;
    /**
     * Null means no wizard is active. After recreation it is found again by the "mm_wizard_dialog"
     * tag, and the dismiss listener resets it to null.
     */
    private WizardDialog wizardDialog;
    /**
     * Together with filterType, this selects a single wizard question. It is set from a "filter"
     * link or from the fragment URI after a login callback, and it is read by buildWizardConfig,
     * onFilterResult and refreshUi.
     */
    private String filterId;
    private String filterType;
    /**
     * Taken from the "callback" query parameter. While it is non-null, isReady and requiresLogin
     * report true; loadInBackground and refreshUi reset it to null.
     */
    private String callbackUrl;
    /**
     * A code from the b2c callback, kept until refreshUi registers it on the UI thread and clears
     * it.
     */
    private String pendingCode;
    /**
     * Set in loadInBackground after a matchmaking token is stored, so that refreshUi redraws the
     * page state once, and only if the page has already loaded.
     */
    private boolean needsRefresh;
    /**
     * Theme selections gathered during a profile fetch. They wait here until saveContact attaches
     * them to the new profile, and saveContact uses them only once.
     */
    private HashMap<String, ChoiceStore> pendingFilters = null;

    /**
     * Runs on the loading thread, called from loadInBackground. It signs a GET to the
     * attendee-profile URL with the token and parses the body. It hands the result to
     * onProfileLoaded on the UI thread, and drops it if the fragment has been detached. IO and
     * JSON errors propagate to the caller.
     */
    private void fetchProfile(final OAuth2AccessToken accessToken)
            throws IOException, JSONException {
        HttpClient auth = VmpAuthProvider.getInstance()
                .createRequest(VmpAuthProvider.getAttendeeProfileConfig());

        final OAuthRequest request = new OAuthRequest(Verb.GET,
                VmpAuthProvider.getAttendeeProfileUrl());
        auth.signRequest(accessToken, request);

        String body = auth.execute(request).getBody();
        final JSONObject profile = new JSONObject(body);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onProfileLoaded(profile);
                }
            });
        }
    }

    private void onProfileLoaded(JSONObject profile) {
        // The response counts as an error only when it has no "data" but does carry "errors". In
        // that case the first error's title is appended to the message and nothing is saved.
        if (profile.opt("data") == null && profile.opt("errors") != null) {
            try {
                JSONArray errors = profile.getJSONArray("errors");
                // An empty errors array makes this throw. The JSONException is caught below and
                // only logged, so no message appears.
                JSONObject error = errors.getJSONObject(0);

                String errorTitle = error.getString("title");
                String message = getString(R.string.mm_error_loading_profile);
                if (!StringUtils.isEmpty(errorTitle)) {
                    message += "\n\"" + errorTitle + "\"";
                }

                MatchmakingUtils
                        .showErrorMessage(getContext(), message);

            } catch (JSONException error) {
                AppLogger.error(error);
            }
            return;
        }

        VCard card = MatchmakingUtils.createVCardFromAttributes(profile);
        String imageUrl = MatchmakingUtils.getImageUrl(profile);

        List<String> dayIds = MatchmakingUtils.getVisitingDays(profile);

        List<String> relationshipTypes =
                MatchmakingUtils.getCategoryRelationshipIds(profile);

        // Visiting days end up in a single ChoiceStore default list, keyed by the root theme of
        // the first day that can be resolved. Example: days A and B under root R and day C under
        // root S give R → [A, B], and C is only logged as a mismatch.
        pendingFilters = new HashMap<>();
        if (dayIds != null && !dayIds.isEmpty()) {
            ChoiceStore entry = new ChoiceStore();
            entry.setDefault(new ArrayList<>());
            String mainId = null;

            for (int i = 0; i < dayIds.size(); i++) {
                Topic dateItem = RequestFactory.fetchThemeDetail(dayIds.get(i));
                if (dateItem == null) {
                    AppLogger.warn("unknown visiting day: " + dayIds.get(i));
                } else if (mainId == null) {
                    mainId = dateItem.getRootId();
                    entry.addToDefault(dateItem.getId());
                } else if (mainId.equals(dateItem.getRootId())) {
                    entry.addToDefault(dateItem.getId());
                } else {
                    AppLogger.warn("mismatch for visiting day: " + dayIds.get(i));
                }
            }

            // Nothing is stored when no day could be resolved.
            if (mainId != null && !entry.getDefault().isEmpty()) {
                pendingFilters.put(mainId, entry);
            }
        }

        if (relationshipTypes != null && !relationshipTypes.isEmpty()) {
            // Each relationship type yields at most one entry, keyed by the root of its first
            // known category. A later type with the same root replaces the earlier entry in the
            // map.
            for (String relationshipType : relationshipTypes) {
                List<String> categoryIds =
                        MatchmakingUtils.getRelationshipIds(profile, relationshipType);

                if (categoryIds == null || categoryIds.isEmpty()) {
                    continue;
                }
                ChoiceStore entry = new ChoiceStore();
                String mainId = null;
                String theme = null;
                for (int i = 0; i < categoryIds.size(); i++) {
                    // Category ids are looked up with an "MM." prefix. The list key inside the
                    // entry comes from translating and then inverting the root id.
                    Topic categoryItem = RequestFactory.fetchThemeDetail(
                            "MM." + categoryIds.get(i));
                    if (categoryItem == null) {
                        AppLogger.warn("unknown category: " + categoryIds.get(i));
                    } else if (mainId == null) {
                        mainId = categoryItem.getRootId();
                        theme = ChoiceStore
                                .invertChoice(ChoiceStore.translateKey(mainId));
                        entry.setList(theme, new ArrayList<>());
                        entry.addTo(theme, categoryItem.getId());
                    } else if (mainId.equals(categoryItem.getRootId())) {
                        entry.addTo(theme, categoryItem.getId());
                    } else {
                        AppLogger.warn("mismatch for category: " + categoryIds.get(i));
                    }
                }

                if (mainId != null && !entry.getList(theme).isEmpty()) {
                    pendingFilters.put(mainId, entry);
                }
            }
        }

        // When no filters were found, null makes saveContact leave the new profile's themes alone
        // instead of assigning an empty map.
        if (pendingFilters.isEmpty()) {
            pendingFilters = null;
        }

        saveContactWithPhoto(card, imageUrl, true, "vmp");
    }

    /**
     * Called with the wizard's answers. Each question is merged into the current user's themes: an
     * existing ChoiceStore copies the new values, and a new one is inserted. The method then marks
     * registration complete, flags the profile for upload, redraws the filter lists and starts the
     * upload.
     */
    private void onWizardResult(Map<String, Set<String>> selection) {
        UserProfile profile = ApiBase.getCurrentUser(getContext());
        AppLogger.debug("wizard Dialog on result");

        HashMap<String, ChoiceStore> filters = toFilterMap(selection);
        Set<String> keys = filters.keySet();
        for (String key : keys) {
            if (profile.themes.containsKey(key)) {
                profile.themes.get(key).copyFrom(filters.get(key));
            } else {
                profile.themes.put(key, filters.get(key));
            }
        }
        if (!profile.registrationCompleted) {
            profile.registrationCompleted = true;
        }

        profile.synced = true;

        updateFilterSelection(webView);
        syncPreferences();
    }

    /**
     * Runs on the app thread pool, started by updateGreeting. The encoded image is posted to the
     * main thread because the WebView is touched there. A null or empty result leaves the "0"
     * placeholder that updateGreeting already set.
     */
    private void loadQrCode(final UserProfile profile, final WebView webView) {

        String qrCode = buildQrCode(profile);
        if (!StringUtils.isEmpty(qrCode)) {
            handler.post(() -> setQrCodeScript(webView, qrCode));
        }
    }

    /**
     * Clearing the field lets showWizardDialog build a new config next time. It also lets
     * updateState and handleConfirmation request the registration dialog again.
     */
    private void onWizardCancel() {
        AppLogger.debug("wizard on cancel");

        wizardDialog = null;
    }

    /**
     * Uploads only when the current profile has been flagged as synced. The flag is cleared before
     * the request, so repeated calls send the data once. A 403 resets the confirmation and redraws
     * the page; any other status or error shows a network error.
     */
    private void syncPreferences() {
        UserProfile profile = ApiBase.getCurrentUser(getContext());
        if (profile == null || !profile.synced) {
            return;
        }
        profile.synced = false;
        MatchmakingUtils.updateUserProfile(this, profile.toVCard(),
                new ResultCallback() {
                    @Override
                    public void onError(Exception error) {
                        MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
                    }

                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onStatus(int statusCode, String message) {
                        if (statusCode == 403) {
                            MatchmakingUtils.resetAndNotifyConfirmationLost();
                            updateStateSilently(webView, false);
                        } else {
                            MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
                        }

                    }
                });
    }

    /**
     * Opens the login URL together with the title, and passes this fragment's URI as the page to
     * return to.
     */
    private void openB2cContact(String title) {
        String contactUrl = OAuthProvider.getInstance()
                .createRequest(OAuthProvider.getLoginRequest())
                .getUrl();
        listener.openUri(UriUtils.feedbackUri(contactUrl,
                title, uri.toString()));
    }

    /**
     * Adds id and type to the return URI only when both are set. After the login comes back,
     * loadInBackground reads them from the fragment URI and reopens the same question.
     */
    private void openBookfairProfile() {
        String matchmakingUrl = MatchmakingClient.getInstance()
                .createRequest(MatchmakingClient.getConfig())
                .getUrl();

        Uri.Builder url = uri.buildUpon();
        if (filterType != null && filterId != null) {
            url.appendQueryParameter("id", filterId);
            url.appendQueryParameter("type", filterType);
        }

        listener.openUri(UriUtils.helpUri(matchmakingUrl,
                url.toString()));
    }

    /**
     * Opens the attendee-profile URL with the title and this fragment's URI as the return target.
     */
    private void openVmpProfile(String title) {
        String profileUrl = VmpAuthProvider.getInstance()
                .createRequest(VmpAuthProvider.getAttendeeProfileConfig())
                .getUrl();

        listener.openUri(UriUtils.contactUri(profileUrl,
                title, uri.toString()));
    }

    /**
     * Opens the LinkedIn authorization URL, with this fragment's URI as the return target.
     */
    private void openLinkedInProfile() {
        String profileUrl = createLinkedInAuth()
                .getUrl();

        String callbackUri = uri.toString();
        listener.openUri(UriUtils.notifyUri(profileUrl,
                callbackUri));
    }

    /**
     * Reverses the wizard's key format. A ".offer" suffix (6 characters) or a ".search" suffix (7
     * characters) is stripped, and the ids go into that named list; a key without a suffix goes
     * into the "" list. Example: {T.offer:[a], T.search:[b], U:[c]} becomes T → {offer:[a],
     * search:[b]} and U → {"":[c]}. The containsKey check merges suffixes of the same base key
     * into one entry, whatever the iteration order.
     */
    private HashMap<String, ChoiceStore> toFilterMap(Map<String, Set<String>> selection) {
        HashMap<String, ChoiceStore> result = new HashMap<>();
        Set<String> keys = selection.keySet();
        for (String key : keys) {
            ChoiceStore mmEntry = new ChoiceStore();
            List<String> ids = new ArrayList<>(selection.get(key));
            if (key.endsWith(".offer")) {
                key = key.substring(0, key.length() - 6);
                if (result.containsKey(key)) {
                    mmEntry = result.get(key);
                }

                mmEntry.setList("offer", ids);
            } else if (key.endsWith(".search")) {
                key = key.substring(0, key.length() - 7);
                if (result.containsKey(key)) {
                    mmEntry = result.get(key);
                }

                mmEntry.setList("search", ids);
            } else {
                if (result.containsKey(key)) {
                    mmEntry = result.get(key);
                }

                mmEntry.setList("", ids);
            }

            result.put(key, mmEntry);
        }

        return result;
    }

    /**
     * Asks the backend to resend the confirmation mail for the current user's id. Success redraws
     * the page quietly; a 403 resets the confirmation state.
     */
    private void resendConfirmation() {
        final BaseItem profile = ApiBase.getCurrentUser(getContext());

        UserApi.resendConfirmation(getContext(), new ResultCallback() {
            @Override
            public void onError(Exception error) {
                MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
            }

            @Override
            public void onStatus(int statusCode, String message) {
                if (statusCode == 403) {
                    MatchmakingUtils.resetAndNotifyConfirmationLost();
                    updateStateSilently(webView, false);
                } else {
                    MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
                }
            }

            @Override
            public void onSuccess(String response) {
                updateStateSilently(webView, false);
            }
        }, profile.getId());
    }

    /**
     * After recreation the fragment manager restores the dialog fragment, but this field starts
     * out null. Looking the dialog up by its tag and reattaching the callback makes wizard results
     * reach this instance again.
     */
    private void restoreWizardDialog() {
        AppLogger.info("reset wizard dialog");

        if (wizardDialog == null) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("mm_wizard_dialog");
            if (fragment != null && fragment instanceof WizardDialog) {
                wizardDialog = (WizardDialog) fragment;
                attachWizardListener();
            }
        }
    }

    /**
     * The callback has to be set on every dialog instance, whether new or restored, because
     * onWizardResult is where answers are applied.
     */
    private void attachWizardListener() {
        if (wizardDialog != null) {
            AppLogger.info("wizard Dialog reset listener");
            wizardDialog
                    .setResultCallback((result) -> onWizardResult(result));
        }
    }

    /**
     * Asks the backend for changes to the current user since lastChanged. On success it updates
     * hasVideoChat from "confirmed" and treats a "user" object as contact data, whose photo is
     * loaded before continuing. The callback runs only on this success path, so a failed request
     * never opens the follow-up screen that callers attach.
     */
    private void refreshConfirmation(final boolean showErrors, final ResultListener callback) {
        final UserProfile profile = ApiBase.getCurrentUser(getContext());

        UserApi.fetchUserSince(getContext(), new ResultCallback() {
            @Override
            public void onError(Exception error) {
                if (showErrors) {
                    MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
                }
            }

            @Override
            public void onStatus(int statusCode, String message) {
                if (statusCode == 403) {
                    MatchmakingUtils.resetAndNotifyConfirmationLost();
                    updateStateSilently(webView, false);
                } else if (showErrors) {
                    MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
                }
            }

            @Override
            public void onSuccess(final String response) {
                // The response may arrive after detachment. Skipping it avoids using
                // requireContext and webView without a host.
                if (MatchmakingFragment.this.getActivity() == null) {
                    AppLogger.info("result of retrieveConfirmedStatus ignored " +
                            "because fragment was detached from activity");
                    return;
                }
                AppLogger.info(response);
                // The user is read again through the application context, so the update applies to
                // the profile that is current now rather than to the one captured when the request
                // started.
                UserProfile profile = ApiBase
                        .getCurrentUser(SymeVexCFApp.getInstance().getApplicationContext());

                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "confirmed" key throws here. The JSONException is logged, and
                    // neither the cache update nor the callback happens.
                    profile.hasVideoChat = json.getBoolean("confirmed");
                    final boolean hasContact = json.has("user");
                    // The page is redrawn only if the user is now confirmed or contact data
                    // arrived. An unconfirmed user with no changes causes no redraw.
                    final boolean stateChanged = profile.hasVideoChat || hasContact;

                    Runnable onLoaded = new Runnable() {
                        @Override
                        public void run() {
                            UserApi.cacheUserProfile(profile);
                            if (profile.hasVideoChat) {
                                MatchmakingManager.getInstance().refreshAll();
                            }
                            if (stateChanged) {
                                updateStateSilently(webView, false);
                            }
                            if (callback != null) {
                                callback.onResult(hasContact);
                            }
                        }
                    };

                    // The photo is loaded first, so the cached profile and the redraw already
                    // include it.
                    if (hasContact) {
                        JSONObject photoSrc = json.getJSONObject("user");
                        profile.loadPhoto(MatchmakingFragment.this.requireContext(), photoSrc, onLoaded);
                    } else {
                        onLoaded.run();
                    }
                } catch (JSONException e) {
                    AppLogger.error(e);
                }
            }
        }, profile.getId(), profile.lastChanged);
    }

    /**
     * Package-private so that PhotoTarget can finish a save after a photo download. It builds a
     * new profile from the vCard, attaches any pending filters and caches it as the current user.
     * Without an email it opens the edit screen for the source and explains why; otherwise it
     * uploads the card and handles the reply with createConfirmationCallback.
     */
    final void saveContact(VCard vcard, boolean saveTimestamp, final String source) {
        UserProfile profile = new UserProfile();
        profile.readVCard(vcard);
        if (pendingFilters != null) {
            profile.themes = pendingFilters;
            pendingFilters = null;
        }
        UserApi.cacheUserProfile(profile);

        if (StringUtils.isEmpty(profile.getEmail())) {
            listener.openUri(UriUtils.editUri(source));
            androidx.appcompat.app.AlertDialog.Builder alert =
                    new androidx.appcompat.app.AlertDialog.Builder(getContext());
            alert.setTitle(R.string.mm_matchmaking);
            alert.setMessage(R.string.mm_enter_email);
            alert.setPositiveButton(android.R.string.ok, null);
            alert.create().show();

            return;
        }
        MatchmakingUtils.updateUserProfileWithFlag(this, vcard,
                createConfirmationCallback(source), saveTimestamp);
    }

    /**
     * Pushes one HTML list for each choice key and configured theme. Example: two choice keys and
     * three themes give six setMMFilterSelection calls. Lists with more than one id first go
     * through FilterEntry.resolveFilter; a missing entry sends the "none selected" placeholder.
     */
    private void updateFilterSelection(WebView webView) {
        Person user = ApiBase.getCurrentUser(getContext());

        String[] filterkeys = AppSettings.getMatchmakingThemes();
        for (String choicekey : ChoiceStore.keys()) {
            for (String filterkey : filterkeys) {

                ChoiceStore entry = user.themes.get(filterkey);
                List<String> filtered = null;
                if (entry != null) {
                    filtered = entry.getList(choicekey);
                }
                if (filtered != null && filtered.size() > 1) {
                    filtered = FilterEntry.resolveFilter(filterkey, filtered);
                }
                String json = buildCompanyList(filterkey, choicekey, filtered);
                webView.loadUrl(String.format("javascript:setMMFilterSelection(%s, %s, %s);",
                        StringUtils.quoteJs(filterkey), StringUtils.quoteJs(choicekey),
                        StringUtils.quoteJs(json)));
            }
        }
    }

    private void updateGreeting(WebView webView) {
        UserProfile profile = ApiBase.getCurrentUser(getContext());
        // The headline is HTML-escaped before being quoted for JavaScript, because the page
        // inserts it as markup.
        String name = StringUtils.quoteJs(profile.getGreetingName());
        if (StringUtils.isEmpty(profile.getHeadline())) {
            webView.loadUrl("javascript:setMMGreeting(" + name + ", \"\")");
        } else {
            String headline = StringUtils.quoteJs(StringUtils.escapeHtml(profile.getHeadline()));
            webView.loadUrl("javascript:setMMGreeting(" + name + ", " + headline + ")");
        }
        if (profile.getDisplayPhoto() != null && !profile.getDisplayPhoto().isEmpty()) {
            webView.loadUrl("javascript:setMMProfileImage(" + StringUtils.quoteJs(profile.getDisplayPhoto()) + ")");
        }else {
            webView.loadUrl("javascript:setMMProfileImage(\"\")");
        }

        // "0" puts a placeholder on the page at once, and the real image replaces it when
        // loadQrCode finishes on the pool thread.
        if (AppSettings.isPersonFavoritesFromQrCodeEnabled()) {
            webView.loadUrl("javascript:setMMQRCode(\"0\")");

            SymeVexCFApp.getInstance().getThreadPool()
                    .execute(() -> loadQrCode(profile, webView));
        }

        final String profileUrl = SymeVexCFApp.getInstance().getUiCustomConfig().getString("matchMakingProfileUrl", "");

        // Sharing is offered only when a profile URL template is configured, and it is enabled
        // only for a confirmed user, the same template the "share" link uses.
        if (!StringUtils.isEmpty(profileUrl)) {
            webView.loadUrl("javascript:setShareEnabled(" + (profile.hasVideoChat ? "true" : "false") + ")");
        }

    }

    /**
     * The config is built only for a new dialog, so a dialog that is already kept keeps its
     * questions. Listeners are attached on every call. isAdded prevents a second show of the same
     * fragment.
     */
    private void showWizardDialog() {
        AppLogger.info("wizard Dialog show");
        Person user = ApiBase.getCurrentUser(getContext());

        if (wizardDialog == null) {
            wizardDialog = new WizardDialog();
            DialogConfig config = buildWizardConfig(user.themes);
            wizardDialog.setConfig(config);
        }

        attachWizardListener();
        wizardDialog.setDismissListener(() -> {
            onWizardCancel();
        });

        if (!wizardDialog.isAdded()) {
            AppLogger.info("wizard Dialog not visible");
            wizardDialog.show(getActivity().getSupportFragmentManager(), "mm_wizard_dialog");
        }
    }

    /**
     * Reads the three matchmaking badge counts and passes them to the page in the order messages,
     * contact requests, appointment requests.
     */
    private void updateMatchmakingCounts() {
        int unreadMessages = BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_MESSAGES);
        int contactRequests = BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS);
        int appointmentRequests = BadgeManager.getInstance().getCount(BadgeManager.BadgeType.MATCHMAKING_APPOINTMENT_REQUESTS);

        webView.loadUrl("javascript: setMatchmakingCounts(" + unreadMessages + ","
                + contactRequests + "," + appointmentRequests + ");");
    }

    @Override
    protected void onPreloadFailed(Exception error) {
        if (getContext() != null) {
            MatchmakingUtils.showNetworkError(getContext());
        }
    }

    @Override
    protected boolean isReady() {
        return callbackUrl != null;
    }

    /**
     * The order matters here: open the wizard for a pending question, register a pending b2c code,
     * drop the callback, then run the deferred redraw. The redraw runs only if the page has
     * loaded; otherwise onPageFinished draws the state.
     */
    @Override
    protected void refreshUi() {
        super.refreshUi();

        if (filterId != null) {
            AppLogger.info("show wizard preload finish");
            showWizardDialog();
        }

        if (!StringUtils.isEmpty(pendingCode)) {
            // Clearing the code after registering keeps a later refresh from registering the same
            // code again.
            MatchmakingUtils.registerWithOAuth(this, "b2c", "code", pendingCode,
                    createConfirmationCallback("b2c"));
            pendingCode = null;
        }

        callbackUrl = null;
        if (needsRefresh) {
            needsRefresh = false;
            if (pageLoaded) {
                updateState(webView, false, true);
            }
        }
    }

    @Override
    protected boolean requiresLogin() {
        return callbackUrl != null;
    }

    /**
     * Chooses the page state. State 2 needs a confirmed user and clear set to false. State 1
     * starts a quiet confirmation check. Greeting and filter lists are drawn for both logged-in
     * states, and counts are always drawn. The registration dialog is requested only when dialog
     * is true, the layout is not dual-pane, no callback is pending, registration is unfinished, no
     * wizard exists and the bookfair login check passes.
     */
    private void updateState(WebView webView, boolean clear, boolean dialog) {
        // Callbacks can arrive after detachment, and the reads and dialogs below need a context.
        if (getContext() == null) {
            return;
        }

        UserProfile profile = ApiBase.getCurrentUser(getContext());

        if (profile != null && !StringUtils.isEmpty(profile.getId())
                && !StringUtils.isEmpty(profile.getEmail())) {
            if (profile.hasVideoChat && !clear) {
                webView.loadUrl("javascript:setMMState(2)");

                boolean isCollapsed = getActivity() instanceof EgcfFragmentActivity &&
                        ((EgcfFragmentActivity) getActivity()).isDualPane();

                if (dialog && !isCollapsed && callbackUrl == null &&
                        !profile.registrationCompleted && wizardDialog == null &&
                        checkMyBookfairLogin()) {
                    requestShowId(28);
                }
            } else {
                webView.loadUrl("javascript:setMMState(1)");

                retryConfirmation(false);
            }

            updateGreeting(webView);
            updateFilterSelection(webView);
        } else {
            webView.loadUrl("javascript:setMMState(0)");
        }

        updateMatchmakingCounts();
    }

    @Override
    protected void onPageFinished(WebView webView) {
        // The state is drawn before the base class finishes its own page handling.
        updateState(webView, false, true);

        super.onPageFinished(webView);
    }

    /**
     * Cannot be cancelled, so the only way out is OK, which opens the question wizard.
     */
    private Dialog createRegistrationDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.mm_registration_finish_title);
        builder.setMessage(R.string.mm_registration_finish_message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppLogger.info("show wizard registration finish dialog");
                showWizardDialog();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Handles a "companies" link by reading id, type and title from it. An empty or missing
     * selection shows an alert instead. An "MM." prefix is removed from each id; for example
     * ["MM.42", "7"] becomes ["42", "7"].
     */
    private void openCompanies(Uri uri) {
        Person user = ApiBase.getCurrentUser(getContext());

        String filterKey = uri.getQueryParameter("id");
        String choiceKey = uri.getQueryParameter("type");
        String title = uri.getQueryParameter("title");

        ChoiceStore entry = user.themes.get(filterKey);
        List<String> selection = null;
        if (entry != null) {
            selection = entry.getList(choiceKey);
        }

        if (selection == null || selection.size() == 0) {
            androidx.appcompat.app.AlertDialog.Builder alert =
                    new androidx.appcompat.app.AlertDialog.Builder(getContext());
            alert.setTitle(R.string.mm_recommendations);
            alert.setMessage(R.string.mm_no_company_recommendations);
            alert.setPositiveButton(android.R.string.ok, null);
            alert.create().show();

            return;
        }

        List<String> companyIds = new ArrayList<>();
        String idPrefix = "MM.";
        for (String id : selection) {
            if (id.startsWith(idPrefix)) {
                companyIds.add(id.substring(idPrefix.length()));
            } else {
                companyIds.add(id);
            }
        }
        listener.openUri(UriUtils.recommendationsUri(companyIds, title));
    }

    /**
     * Builds the wizard config in one of two modes. With filterId set it asks one question, keyed
     * filterId or filterId.filterType; it preselects the stored list for filterType and sets
     * per-question limits only when a setting is above -1. Otherwise it uses the global limits and
     * expands each stored theme into the key, key.offer and key.search groups, which toFilterMap
     * merges back.
     */
    private DialogConfig buildWizardConfig(HashMap<String, ChoiceStore> selection) {
        DialogConfig result = new DialogConfig();
        result.setTitles(AppSettings.getMatchmakingQuestions());

        Map<String, Set<String>> initSelection = new HashMap<>();
        if (filterId != null) {
            List<String> order = new ArrayList<>();

            String key = filterId;
            if (filterType != null && !filterType.isEmpty()) {
                key = key + "." + filterType;
            }

            ChoiceStore mmEntry = selection.get(filterId);
            if (mmEntry != null) {
                List<String> initialSelection = mmEntry.getList(filterType);
                if (initialSelection != null) {
                    initSelection.put(key, new HashSet<>(initialSelection));
                }
            }

            int minimum = AppSettings.getMatchmakingAnswerMinimum(filterId);
            if (minimum > -1) {
                Map<String, Integer> minimums = new androidx.collection.ArrayMap<>(1);
                minimums.put(filterId, minimum);
                result.setMinAnswers(minimums);
            }

            int limit = AppSettings.getMatchmakingAnswerLimit(filterId);
            if (limit > -1) {
                Map<String, Integer> limits = new androidx.collection.ArrayMap<>(1);
                limits.put(filterId, limit);
                result.setMaxAnswers(limits);
            }

            order.add(key);

            result.setOrder(order);
        } else {
            result.setMaxAnswers(AppSettings.getMatchmakingAnswerLimits());
            result.setMinAnswers(AppSettings.getMatchmakingAnswerMinimums());
            for (String key : selection.keySet()) {
                ChoiceStore mmEntry = selection.get(key);
                List<String> sel = mmEntry.getDefault();
                List<String> selOffer = mmEntry.getList("offer");
                List<String> selSearch = mmEntry.getList("search");

                if (sel != null) {
                    initSelection.put(key, new HashSet<>(sel));
                }

                if (selOffer != null) {
                    initSelection.put(key + ".offer", new HashSet<>(selOffer));
                }

                if (selSearch != null) {
                    initSelection.put(key + ".search", new HashSet<>(selSearch));
                }
            }
        }
        result.setGroups(initSelection);
        return result;
    }

    /**
     * Returns a "none selected" paragraph for a null or empty list. Otherwise it loads the topics
     * in detail mode and links each title to the app's filter URL with the same id and type, so
     * tapping a title reaches the "filter" case of shouldOverrideUrl.
     */
    private String buildCompanyList(String filterKey, String choiceKey, List<String> ids) {
        if (ids == null || ids.size() <= 0) {
            return "<p class=\"egcfMMNoSelection\">"
                    + getContext().getString(R.string.mm_none_selected) + "</p>";
        }

        TopicQuery companyQuery = new TopicQuery(ids);
        List<Topic> companies = companyQuery.load(LoadMode.DETAIL);

        StringBuilder builder = new StringBuilder();

        builder.append("<ul>");
        for (Topic company : companies) {
            builder.append(String.format("<li><a href='egcf-link://%s/%s?%s=%s&%s=%s'>",
                    SymeVexCFApp.getInstance().uriHostMatchmaking, "filter",
                    "id", filterKey, "type", choiceKey));
            builder.append(company.getTitleText());
            builder.append("</a></li>");
        }
        builder.append("</ul>");

        return builder.toString();
    }

    /**
     * Puts each non-empty contact field into a ZXing ENCODE intent of type CONTACT_TYPE. It
     * encodes a square 9/10 of the view width wide; a 1000 px view gives 900 px. The PNG is
     * Base64-encoded with NO_WRAP so it forms one line. It returns null when the fragment is
     * detached or encoding fails.
     */
    private String buildQrCode(UserProfile profile) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.google.zxing.client.android.ENCODE");

        // VCARD
        if (!StringUtils.isEmpty(profile.getFirstName())) {
            bundle.putString("FIRST_NAME_KEY", profile.getFirstName());
        }
        if (!StringUtils.isEmpty(profile.getLastName())) {
            bundle.putString("LAST_NAME_KEY", profile.getLastName());
        }
        if (!StringUtils.isEmpty(profile.getCompany())) {
            bundle.putString("company", profile.getCompany());
        }

        if (!StringUtils.isEmpty(profile.getPhone())) {
            bundle.putString("phone", profile.getPhone());
        }

        if (!StringUtils.isEmpty(profile.getEmail())) {
            bundle.putString("email", profile.getEmail());
        }

        if (!StringUtils.isEmpty(profile.getPosition())) {
            bundle.putString("job_title", profile.getPosition());
        }

        if (!StringUtils.isEmpty(profile.getWeb())) {
            bundle.putString("URL_KEY", profile.getWeb());
        }

        intent.putExtra("ENCODE_TYPE", "CONTACT_TYPE");
        intent.putExtra("ENCODE_DATA", bundle);

        if (getActivity() != null) {
            try {
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                        getActivity(),
                        intent,
                        requireView().getWidth() * 9 / 10,
                        true);

                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                stream.close();

                return Base64.encodeToString(byteArray, Base64.NO_WRAP);
            } catch (WriterException | IOException ex) {
                AppLogger.error(ex);
            }
        }

        return null;
    }

    /**
     * Runs on the loading thread. It exchanges the code for a token and makes two signed GETs, one
     * for the profile and one for the email. Both results are posted to the UI thread; if the
     * fragment is detached they are dropped.
     */
    private void fetchLinkedInAccount(String code) throws IOException, JSONException {
        HttpClient auth = createLinkedInAuth();
        OAuth2AccessToken accessToken = auth.requestAccessToken(code);

        OAuthRequest request = new OAuthRequest(Verb.GET, linkedInProfileUrl);
        auth.signRequest(accessToken, request);

        final String body = auth.execute(request).getBody();
        final JSONObject profile = new JSONObject(body);

        request = new OAuthRequest(Verb.GET, linkedInEmailUrl);
        auth.signRequest(accessToken, request);

        final String emailBody = auth.execute(request).getBody();
        final JSONObject email = new JSONObject(emailBody);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyLinkedInProfile(profile, email);
                }
            });
        }
    }

    /**
     * Turns the LinkedIn profile and email into a vCard and chooses a picture URL. Elements
     * lacking data, an identifier or a storage size are skipped. A missing height reads as -1 and
     * can never beat the starting 0. Example: heights 100, 400 and 800 pick 400 and stop. If every
     * height is below 200, the first of the tallest wins. The save is made without a timestamp.
     */
    private void applyLinkedInProfile(JSONObject profile, JSONObject email) {
        VCard card = MatchmakingUtils.createVCardFromProfile(profile, email);
        String imageUrl = null;

        // take the first image at least 200 px high, else the highest one
        int bestSize = 0;
        JSONObject pictureData = profile.optJSONObject("profilePicture");
        if (pictureData != null) {
            JSONObject imagesList = pictureData.optJSONObject("displayImage~");
            if (imagesList != null) {
                JSONArray images = imagesList.optJSONArray("elements");
                if (images != null && images.length() > 0) {

                    for (int i = 0; i < images.length(); i++) {
                        JSONObject current = images.optJSONObject(i);
                        if (current == null) {
                            continue;
                        }
                        JSONObject data = current.optJSONObject("data");
                        JSONArray identifiers = current.optJSONArray("identifiers");
                        if (data == null || identifiers == null || identifiers.length() <= 0) {
                            continue;
                        }
                        JSONObject identifier = identifiers.optJSONObject(0);
                        JSONObject info = data
                                .optJSONObject("com.linkedin.digitalmedia.mediaartifact.StillImage");

                        if (identifier == null || info == null) {
                            continue;
                        }

                        String url = identifier.optString("identifier");
                        JSONObject size = info.optJSONObject("storageSize");
                        if (url == null || size == null) {
                            continue;
                        }

                        int height = size.optInt("height", -1);
                        if (height > bestSize) {
                            imageUrl = url;
                            bestSize = height;
                            if (bestSize >= 200) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        saveContactWithPhoto(card, imageUrl, false, "linkedin");
    }

    /**
     * Runs on the loading thread. It signs a GET for the current user that asks for JSON, reads
     * the body through ResponseReader and applies the result on the UI thread.
     */
    private void fetchBookfairProfile(HttpClient auth, OAuth2AccessToken accessToken) throws IOException, JSONException {
        String meUrl = "https://user.services.exhibition.example/api/v1/me";
        OAuthRequest request = new OAuthRequest(Verb.GET, meUrl);
        request.addHeader("Accept", "application/json");
        auth.signRequest(accessToken, request);
        String body = ResponseReader.fetchBody(auth, request);

        final JSONObject profile = new JSONObject(body);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyBookfairProfile(profile);
                }
            });
        }
    }

    /**
     * The scopes are joined with a space into "r_liteprofile r_emailaddress", which covers both
     * GETs in fetchLinkedInAccount.
     */
    private HttpClient createLinkedInAuth() {
        return new OAuthServiceBuilder()
                .apiKey("")
                .apiSecret("")
                .callbackUrl("")
                .scope(TextUtils.join(" ", new String[]{"r_liteprofile", "r_emailaddress"}))
                .defaults(OAuthDefaults.instance());
    }

    /**
     * Remembers the profile email under "favsynchuser" only when nothing is stored there yet, so
     * the first email stays. No photo URL is passed.
     */
    private void applyBookfairProfile(JSONObject profile) {
        VCard card = MatchmakingUtils.createVCardFromUser(profile);

        if (StringUtils.isEmpty(SymeVexCFApp.getInstance().getStringPrefs("favsynchuser"))) {
            UserProfile userProfile = new UserProfile();
            userProfile.readVCard(card);
            SymeVexCFApp.getInstance().putStringPref("favsynchuser", userProfile.getEmail());
        }
        saveContactWithPhoto(card, null, true, "mybookfair");
    }

    /**
     * With a photo URL, Glide loads a bitmap, and PhotoTarget calls saveContact whether the load
     * succeeds or fails. Without a URL, the save happens at once.
     */
    private void saveContactWithPhoto(VCard card, String imageUrl, boolean saveTimestamp, String source) {
        if (imageUrl != null) {
            Glide.with(getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new PhotoTarget(this, card, saveTimestamp, source));
        } else {
            saveContact(card, saveTimestamp, source);
        }
    }

    /**
     * Clearing the history keeps the back button from returning to the login pages. The state is
     * then redrawn without requesting a dialog. A confirmed login either asks for registration or
     * shows a completion alert, chosen by source, and refreshes the manager. An unconfirmed login
     * offers a retry. The login is tracked in analytics even when the fragment is detached.
     */
    private void handleConfirmation(final JSONObject data, final String source) {
        boolean isConfirmed = data.optBoolean("confirmed");
        webView.clearHistory();

        if (getContext() != null) {
            updateState(webView, false, false);
            if (isConfirmed) {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                if (!mybookfairSource.equals(source) && !b2cSource.equals(source)) {
                    UserProfile profile = ApiBase.getCurrentUser(getContext());
                    // Other sources run the registration dialog when registration is unfinished
                    // and no wizard is open. Otherwise they show a plain completion message.
                    if (!profile.registrationCompleted && wizardDialog == null) {
                        requestShowId(28);
                    } else {
                        alert.setMessage(R.string.registration_complete);
                        alert.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alert.create().show();
                    }
                } else {
                    // For bookfair and b2c logins, OK refreshes the confirmation and then opens
                    // the edit screen for the source. This happens only if that request succeeds.
                    alert.setMessage(R.string.registration_complete_mybookfair);
                    alert.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (MatchmakingFragment.this.getContext() != null) {
                                refreshConfirmation(true, new ResultListener() {
                                    @Override
                                    public void onResult(boolean hasContact) {
                                        listener.openUri(UriUtils.editUri(source));
                                    }
                                });
                            }
                        }
                    });
                    alert.create().show();
                }
                MatchmakingManager.getInstance().refreshAll();
            } else {
                MatchmakingUtils.showEmailConfirmationDialog(getContext(),
                        (dialog, which) -> onRetryClicked(dialog, which));
            }
        }

        AnalyticsTracker.getInstance().trackMatchmakingLogin(source);
    }

    /**
     * Each outcome clears the web history and redraws. A body that cannot be parsed is treated as
     * an error. A 403 resets the confirmation without a message; other statuses show the server's
     * message.
     */
    private ResultCallback createConfirmationCallback(final String source) {
        return new ResultCallback() {

            @Override
            public void onError(Exception error) {
                webView.clearHistory();
                updateStateSilently(webView, false);

                MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
            }

            @Override
            public void onSuccess(String response) {
                final JSONObject data;
                try {
                    data = new JSONObject(response);
                } catch (JSONException ex) {
                    AppLogger.error(ex);
                    onError(ex);
                    return;
                }

                handleConfirmation(data, source);
            }


            @Override
            public void onStatus(int statusCode, String message) {
                if (statusCode == 403) {
                    MatchmakingUtils.resetAndNotifyConfirmationLost();
                }
                webView.clearHistory();
                updateStateSilently(webView, false);

                if (statusCode != 403) {
                    MatchmakingUtils.showErrorMessage(MatchmakingFragment.this.getContext(), message);
                }
            }
        };
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        retryConfirmation(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        // Read before the base class builds the view, because isReady and requiresLogin consult it
        // from then on.
        callbackUrl = uri.getQueryParameter("callback");
        handler = new Handler(Looper.getMainLooper());

        return super.createContentView(inflater, container, savedInstanceState);
    }

    /**
     * Runs on the loading thread. If a callback is pending and no user id is stored, it is matched
     * against each configured redirect prefix, and then callbackUrl is cleared. For a logged-in
     * user, a matchmaking redirect stores a new token and marks the page for a redraw.
     */
    @Override
    protected void loadInBackground() throws IOException, JSONException {
        BaseItem user = ApiBase.getCurrentUser(getContext());

        if (callbackUrl != null &&
                (user == null || StringUtils.isEmpty(user.getId()))) {

            // handle MyBookfair
            final String myBookfairRedirectUrl = "";
            if (!StringUtils.isEmpty(myBookfairRedirectUrl) &&
                    callbackUrl.startsWith(myBookfairRedirectUrl)) {
                Uri url = Uri.parse(callbackUrl);

                String code = url.getQueryParameter("code");
                // Once the token is stored, all filters are fetched into pendingFilters before the
                // profile, so saveContact can attach them to the new profile.
                if (code != null) {
                    callbackUrl = null;

                    HttpClient auth = MatchmakingClient.getInstance()
                            .createRequest(MatchmakingClient.getConfig());
                    OAuth2AccessToken accessToken = auth.requestAccessToken(code);
                    MatchmakingClient.getInstance().checkScopes(accessToken);
                    AppSettings.storeAccessToken(accessToken.getAccessToken(),
                            accessToken.getExpiresIn());
                    this.pendingFilters = MatchmakingClient.fetchAll(auth, accessToken);
                    fetchBookfairProfile(auth, accessToken);
                } else {
                    String error = url.getQueryParameter("error");
                    // Only "access_denied" is accepted as a reason for a missing code. Any other
                    // case throws, which fails the load.
                    if (error == null || !error.equals("access_denied")) {
                        throw new RuntimeException("No code given: " + callbackUrl);
                    }
                }
            }

            // handle VMP
            final String vmpRedirectUrl = "";
            if (!StringUtils.isEmpty(vmpRedirectUrl) &&
                    callbackUrl.startsWith(vmpRedirectUrl)) {

                if (!TextUtils.isEmpty("")) {

                    OAuth2AccessToken accessToken = VmpAuthProvider
                            .parseAuthFragment(callbackUrl);
                    // A token parsed from the URL fragment enables exhibitor sync and fetches the
                    // profile. Without one, only "access_denied" is tolerated.
                    if (accessToken != null) {
                        ExhibitorSync.getInstance().setVmpAuthActive(true);
                        fetchProfile(accessToken);
                    } else {
                        String error = Uri.parse(callbackUrl).getQueryParameter("error");
                        if (error == null || !error.equals("access_denied")) {
                            throw new RuntimeException("No code given: " + callbackUrl);
                        }
                    }
                } else {
                    Uri url = Uri.parse(callbackUrl);
                    // Here only the code is kept; refreshUi registers it on the UI thread.
                    pendingCode = url.getQueryParameter("code");
                }
            }

            // handle LinkedIn
            final String linkedinRedirectUrl = "";
            if (!StringUtils.isEmpty(linkedinRedirectUrl) &&
                    callbackUrl.startsWith(linkedinRedirectUrl)) {
                Uri url = Uri.parse(callbackUrl);

                String code = url.getQueryParameter("code");
                if (code != null) {
                    callbackUrl = null;
                    fetchLinkedInAccount(code);
                } else {
                    String error = url.getQueryParameter("error");
                    // Only the two cancel errors are accepted as reasons for a missing code.
                    if (error == null || (!error.equals("user_cancelled_authorize") &&
                            !error.equals("user_cancelled_login"))) {
                        throw new RuntimeException("No code given: " + callbackUrl);
                    }
                }
            }

            callbackUrl = null;
            return;
        }

        final String matchmakingRedirectUrl = "";
        if (!StringUtils.isEmpty(matchmakingRedirectUrl) &&
                callbackUrl.startsWith(matchmakingRedirectUrl)) {
            Uri url = Uri.parse(callbackUrl);

            String code = url.getQueryParameter("code");
            if (code != null) {
                HttpClient auth = MatchmakingClient.getInstance().createRequest(MatchmakingClient.getConfig());
                OAuth2AccessToken accessToken = auth.requestAccessToken(code);
                MatchmakingClient.getInstance().checkScopes(accessToken);
                AppSettings.storeAccessToken(accessToken.getAccessToken(),
                        accessToken.getExpiresIn());

                // Read from the fragment URI and not from the callback, because
                // openBookfairProfile put them there before the login.
                filterId = uri.getQueryParameter("id");
                filterType = uri.getQueryParameter("type");

                needsRefresh = true;
            }
        }
    }

    /**
     * Handles only links with the app scheme and the matchmaking host; all others, and any call
     * without a context, go to the base class. A leading slash is removed, so "/edit" becomes
     * "edit". Known paths return true; unknown ones fall through to the base class.
     */
    @Override
    protected boolean shouldOverrideUrl(WebView webView, Uri url) {
        if (getContext() == null) {
            return super.shouldOverrideUrl(webView, url);
        }

        if (!UriUtils.isAppScheme(url.getScheme()) || !SymeVexCFApp.getInstance()
                .uriHostMatchmaking.equalsIgnoreCase(url.getHost())) {
            return super.shouldOverrideUrl(webView, url);
        }

        String path = url.getPath();
        if (path == null) {
            return super.shouldOverrideUrl(webView, url);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        switch (path) {
            case "scan":
                listener.openUri(UriUtils.modeUri("matchmaking"));
                break;
            case "list":
                listener.openUri(url);
                break;
            case "companies":
                openCompanies(url);
                break;
            case "edit":
                // For a logged-in user, the confirmation is refreshed first. The link opens only
                // after a successful refresh and a passing bookfair login check.
                BaseItem profile = ApiBase.getCurrentUser(getContext());
                if (profile != null && !StringUtils.isEmpty(profile.getId())) {
                    refreshConfirmation(true, new ResultListener() {
                        @Override
                        public void onResult(boolean hasContact) {
                            if (checkMyBookfairLogin()) {
                                listener.openUri(url);
                            }
                        }
                    });
                } else {
                    listener.openUri(url);
                }
                break;
            case "filter":
                // The profile is captured before the refresh, and hasVideoChat is checked on that
                // object. A confirmed user stores the question from the link and either fetches
                // its current answers or opens the wizard directly. Otherwise an alert leads to
                // the bookfair login.
                final UserProfile profile2 = ApiBase.getCurrentUser(getContext());
                refreshConfirmation(true, new ResultListener() {
                    @Override
                    public void onResult(boolean hasContact) {
                        if (profile2.hasVideoChat) {
                            filterId = url.getQueryParameter("id");
                            filterType = url.getQueryParameter("type");

                            if (!checkMyBookfairLogin()) {
                                return;
                            }

                            if (!StringUtils.isEmpty("")) {
                                new MyBookfairTask().execute(filterType, filterId,
                                        ApiBase.getCurrentUser(MatchmakingFragment.this.getContext()));
                            } else {
                                AppLogger.info("show wizard uri path filter");
                                showWizardDialog();
                            }
                        } else {
                            if (MatchmakingFragment.this.getContext() != null) {
                                androidx.appcompat.app.AlertDialog.Builder alert =
                                        new androidx.appcompat.app.AlertDialog.Builder(MatchmakingFragment.this.getContext());
                                alert.setTitle(R.string.mm_matchmaking);
                                alert.setMessage(R.string.mm_email_not_confirmed);
                                alert.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openBookfairProfile();
                                    }
                                });
                                alert.create().show();
                            }
                        }
                    }
                });
                break;
            case "b2c":
                final String title = url.getQueryParameter("title");
                openB2cContact(title);
                break;
            case "mybookfair":
                openBookfairProfile();
                break;
            case "vmp":
                final String vmpTitle = url.getQueryParameter("title");
                openVmpProfile(vmpTitle);
                break;
            case "linkedin":
                openLinkedInProfile();
                break;
            case "retry":
                retryConfirmation(true);
                break;
            case "resend":
                resendConfirmation();
                break;
            case "share":
                // The template's "$(ID)" is replaced by the user id; for an id of 17, ".../$(ID)"
                // becomes ".../17".
                final String profileUrl = SymeVexCFApp.getInstance().getUiCustomConfig().getString("matchMakingProfileUrl", "");

                if (!StringUtils.isEmpty(profileUrl)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.mm_matchmaking);
                    builder.setMessage(R.string.mm_share);
                    builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface id, int arg1) {
                            id.dismiss();

                            BaseItem profile = ApiBase.getCurrentUser(MatchmakingFragment.this.getContext());
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, profileUrl.replace("$(ID)",profile.getId()));
                            sendIntent.setType("text/plain");

                            Intent shareIntent = Intent.createChooser(sendIntent, "Teilen...");
                            MatchmakingFragment.this.getActivity().startActivity(shareIntent);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface id, int arg1) {
                            id.dismiss();
                        }
                    });
                    builder.create().show();
                }
                break;
            default:
                return super.shouldOverrideUrl(webView, url);
        }

        return true;
    }

    /**
     * Base64 output made with NO_WRAP has no quotes or line breaks, so it can be placed inside the
     * double-quoted JavaScript literal as it is.
     */
    private static void setQrCodeScript(WebView webView, String qrCode) {
        webView.loadUrl("javascript:setMMQRCode(\"" + qrCode + "\")");
    }

    private void retryConfirmation(boolean showDialog) {
        refreshConfirmation(showDialog, null);
    }

    /**
     * A redraw that never requests the registration dialog.
     */
    private void updateStateSilently(WebView webView, boolean clear) {
        updateState(webView, clear, false);
    }

    /**
     * Writes the filter dialog's result into the theme under filterId and creates that theme if it
     * is missing. Only the ids of the first theme key are used. An empty result stores null. With
     * filterType null the default list is replaced; otherwise the list for that type is. The
     * profile is then flagged, redrawn and uploaded.
     */
    @Override
    public void onFilterResult(FilterSet results) {
        UserProfile profile = ApiBase.getCurrentUser(getContext());

        ChoiceStore selection = profile.themes.get(filterId);
        if (selection == null) {
            selection = new ChoiceStore();
            profile.themes.put(filterId, selection);
        }

        List<String> ids = null;
        Collection<String> keys = results.getThemeKeys();
        if (keys.size() > 0) {
            ids = new ArrayList<>(results.getThemeIds(keys.iterator().next()));
        }

        if (filterType == null) {
            selection.setDefault(ids);
        } else {
            selection.setList(filterType, ids);
        }

        profile.synced = true;

        updateFilterSelection(webView);
        syncPreferences();
    }

    /**
     * Listeners added here are removed in onStop in reverse order.
     */
    @Override
    public void onStart() {
        MatchmakingManager.getInstance().addListener(this);
        MatchmakingManager.getInstance().addAppointmentListener(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        MatchmakingManager.getInstance().removeAppointmentListener(this);
        MatchmakingManager.getInstance().removeListener(this);

        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == 28) {
            return createRegistrationDialog();
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * The wizard is restored only on recreation. Any profile change still flagged for upload is
     * then sent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            restoreWizardDialog();
        }

        syncPreferences();
    }

    /**
     * When the bookfair condition applies and no access token is stored, shows an alert whose OK
     * opens the bookfair login, and returns false so that callers stop. Otherwise returns true.
     */
    protected boolean checkMyBookfairLogin() {
        if (!StringUtils.isEmpty("") &&
                StringUtils.isEmpty(AppSettings.getAccessToken())) {
            androidx.appcompat.app.AlertDialog.Builder alert =
                    new androidx.appcompat.app.AlertDialog.Builder(getContext());
            alert.setTitle(R.string.mm_matchmaking);
            alert.setMessage(R.string.mm_error_mybookfair_login_required);
            alert.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openBookfairProfile();
                }
            });
            alert.create().show();

            return false;
        }

        return true;
    }

    /**
     * Every contact, message, unread and badge event from MatchmakingManager only reloads the
     * three badge counts into the page. Events that do not affect counts are left empty.
     */
    @Override
    public void onContactIgnored() {
        updateMatchmakingCounts();
    }

    @Override
    public void onAppointmentChanged(String appointmentId, String topicUuid, String state) {
    }

    @Override
    public void refresh() {
        updateMatchmakingCounts();
    }

    @Override
    public void onNewContact() {
        updateMatchmakingCounts();
    }

    @Override
    public boolean onMessageReceived(String from, int status, String message) {
        updateMatchmakingCounts();
        return false;
    }

    @Override
    public void onUnreadMessages(String from, int count) {
        updateMatchmakingCounts();
    }

    @Override
    public void onReadReceipts(Collection<String> chatIds) {
    }

    @Override
    public void onChatResult(String chatId, String name, int type, String message) {
    }

    @Override
    public void onGroupResult(String groupId, String name, int type, String message,
                              ApiBase.ChatType action) {

    }

    @Override
    public void onBadgeCounts(final int messages, final int contactRequests,
                              final int appointmentRequests) {
        updateMatchmakingCounts();
    }

    /**
     * Fetches the stored answers for one question with the saved access token and merges them into
     * the given profile. An existing entry has its typed list replaced, or emptied when nothing
     * came back. A missing entry is added only when there is a result. Any exception is logged and
     * returned, so onPostExecute shows either the wizard or a network error.
     */
    private class MyBookfairTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected void onPreExecute() {
            requestDefaultShow();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                String filterType = (String) params[0];
                String filterId = (String) params[1];
                UserProfile profile = (UserProfile) params[2];

                HttpClient auth = MatchmakingClient.getInstance()
                        .createRequest(MatchmakingClient.getConfig());
                OAuth2AccessToken accessToken = new OAuth2AccessToken(
                        AppSettings.getAccessToken());

                // The fetch uses the fragment's current filterType and filterId fields, while the
                // merge below uses the values passed to execute.
                HashMap<String, ChoiceStore> results =
                        MatchmakingClient.fetchOne(auth, accessToken,
                                MatchmakingFragment.this.filterType, MatchmakingFragment.this.filterId);

                ChoiceStore mmEntry = null;
                if (results != null) {
                    mmEntry = results.get(filterId);
                }

                ChoiceStore current = profile.themes.get(filterId);
                if (current != null) {
                    if (mmEntry != null) {
                        List<String> selection = mmEntry.getList(filterType);
                        current.setList(filterType, selection);
                    } else {
                        current.setList(filterType, new ArrayList<>());
                    }
                } else {
                    if (mmEntry != null) {
                        profile.themes.put(filterId, mmEntry);
                    }
                }
                // cache result locally
                UserApi.cacheUserProfile(profile);
            } catch (Exception ex) {
                AppLogger.logNetworkError(MatchmakingClient.class, ex);
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The request started by requestDefaultShow in onPreExecute ends here on both paths.
            listener.removeRequest(MatchmakingFragment.this);

            if (result == null) {
                AppLogger.info("show wizard my bookfair task");
                showWizardDialog();
            } else {
                if (MatchmakingFragment.this.getContext() != null) {
                    MatchmakingUtils.showNetworkError(MatchmakingFragment.this.getContext());
                }
            }
        }
    }

    /**
     * refreshConfirmation calls this only after a successful response, telling whether the
     * response carried user contact data.
     */
    public interface ResultListener {
        void onResult(boolean hasContact);
    }
}
