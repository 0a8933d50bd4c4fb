/*
 * Turns a link Uri into the fragment that shows it, through a list side (createListFragment) and a
 * detail side (createDetailFragment). Both compare the Uri host, ignoring case, with host names
 * held on the application instance, and use the id, mainId and isIndex query parameters to decide
 * which side claims a link. Web content from either side is passed to createWebFragment, which
 * picks a specialised web fragment by page or host. Every fragment returned carries the full Uri
 * string under the "uri" argument, and the ...For variants then merge a LinkRequest's extras and
 * initial saved state into it through applyRequest.
 */
package app.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.favourites2.FavouritesExportFragment;
import app.favourites2.FavouritesFragment;
import app.matchmaking.AppointmentFragment;
import app.matchmaking.AppointmentRequestFragment;
import app.matchmaking.ChatFragment;
import app.matchmaking.ConversationFragment;
import app.matchmaking.GroupChatFragment;
import app.matchmaking.MatchmakingFragment;
import app.matchmaking.MatchmakingPersonDetailFragment;
import app.matchmaking.PersonListFragment;
import app.matchmaking.ProfileEditFragment;
import app.matchmaking.RefreshableFragment;
import app.matchmaking.WebCallFragment;
import search.SearchInputFragment;
import search.SearchResultsFragment;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.settings2.SettingsFragment;
import app.ui.list.EntityListFragment;
import app.ui.list.ThemeTimelineFragment;
import app.ui2.BasicRedirectFragment;
import app.ui2.CaptureFragment;
import app.ui2.CredentialLoginFragment;
import app.ui2.FavoritesWebFragment;
import app.ui2.HallPlanFragment;
import app.ui2.HandshakeFragment;
import app.ui2.ImageFragment;
import app.ui2.IntroWebFragment;
import app.ui2.NavigationListFragment;
import app.ui2.NoteEditFragment;
import app.ui2.OAuthLoginFragment;
import app.ui2.RssViewerFragment;
import app.ui2.SelfieCameraFragment;
import app.ui2.ShowCfinderFragment;
import app.ui2.SimpleRedirectFragment;
import app.ui2.SlidesFragment;
import app.ui2.TilesWebFragment;
import app.ui2.UrlRedirectWebFragment;
import app.ui2.WebFragment;
import app.ui2.WebReturnFragment;
import app.details.ExhibitorDetailsFragment;
import app.details.ExhibitorFragment;
import app.details.JobDetailsFragment;
import app.details.PersonDetailFragment;
import app.details.PressInfoFragment;
import app.details.ProductDetailFragment;
import app.details.TalkDetailsFragment;
import app.voting.VotingFragment;
import app.voting.VotingResultFragment;
import calendar.FavouritesCalendarFragment;
import calendar.ThemesCalendarFragment;

public class FragmentRouter {
    /**
     * Returns null for a null Uri, for a scheme that is not the app, file or http scheme, and for
     * any host no branch claims; the first matching host test wins, so branch order matters. For
     * example, a companies link with id=5 and no mainId fails the companies test here and matches
     * nothing later, so it gets null and is left to createDetailFragment.
     */
    public static Fragment createListFragment(Uri uri) {
        if (uri == null)
            return null;

        String uriHost = uri.getHost();
        String uriScheme = uri.getScheme();

        // "isIndex=1" marks the link as an index page
        boolean showWebView = (uri.getQueryParameter("isIndex") != null && uri.getQueryParameter("isIndex").equals("1"));

        Fragment fragment = null;
        Bundle args = new Bundle();
        // The Uri goes into args before routing so branches can add keys to the same bundle; args
        // are attached only at the end, when a fragment was chosen.
        args.putString("uri", uri.toString());

        if (UriUtils.isAppScheme(uriScheme)) {

            // Theme hosts always route to a list; a dateFilter parameter, even an empty one,
            // switches to the timeline view.
            if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostThemes)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostThemesCompanies)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostThemesTalks)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostThemesProducts)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostThemesVehicles)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostThemesJobs)) {
                if (FragmentRouter.hasDateFilter(uri)) {
                    fragment = new ThemeTimelineFragment();
                } else {
                    fragment = new EntityListFragment();
                }
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostCompanies)
                    && !uri.getBooleanQueryParameter("navDialogCompanies", false)
                    && (!hasId(uri) || !TextUtils.isEmpty(uri.getQueryParameter("mainId")))) {
                // Companies links list only without the navDialogCompanies flag and when there is
                // no id, or when a mainId comes with the id; an id without mainId is a detail
                // link, and the flagged case reaches the navigation list at the end.
                fragment = new EntityListFragment();
            } else if ((uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostTalks)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostPerson)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostProducts)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostVehicles)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostJobs)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostLicenses)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostBrand)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostInfo))
                    && !hasId(uri)) {
                // These hosts list only without id or persistentId; with one, createDetailFragment
                // takes them, except licenses, which the next branch keeps as a list.
                fragment = new EntityListFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostLicenses)
                    && hasId(uri)) {
                fragment = new EntityListFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostFavorites)) {
                fragment = new FavouritesFragment();
            }  else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostDbsearch)) {
                if (!TextUtils.isEmpty(uri.getQueryParameter("searchStr"))) {
                    fragment = new SearchResultsFragment();
                } else {
                    fragment = new SearchInputFragment();
                }
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostHall)) {
                if (uri.getQueryParameter("toiletType") != null || uri.getQueryParameter("showcfinder") != null) {
                    fragment = new ShowCfinderFragment();
                } else {
                    fragment = new HallPlanFragment();
                }
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostRssReader)) {
                fragment = new RssViewerFragment();
                // Stored as the string "true", so it is read back with getString.
                args.putString("reload", "true");
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostDbscan)) {
                // Where ContactIntents reports no support, a short toast is shown and fragment
                // stays null, so the caller gets null.
                if (ContactIntents.isSupported(SymeVexCFApp.getInstance().getApplicationContext())) {
                    fragment = new CaptureFragment();
                    // The qrcode format is forced only when no scan format is configured;
                    // otherwise the argument is left out.
                    if (AppSettings.getScanFormat()  == null) {
                        args.putString("decodeFormat", "qrcode");
                    }
                    // The mode parameter is copied only when the link has one.
                    String mode = uri.getQueryParameter("mode");
                    if (mode != null) {
                        args.putString("mode", mode);
                    }
                } else {
                    Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), SymeVexCFApp.getInstance().getString(R.string.not_supported_feature_text), Toast.LENGTH_SHORT).show();
                }
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostNotes)) {
                fragment = new NoteEditFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostWebview) && showWebView) {
                fragment = createWebFragment(uri, uriScheme, uriHost);
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostFavCalendar)) {
                fragment = new FavouritesCalendarFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostCalendar)) {
                fragment = new ThemesCalendarFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostMatchmaking)) {
                // The leading slash is stripped so paths compare as bare names, e.g. /chats
                // becomes chats.
                String path = uri.getPath();
                if (path.startsWith("/"))
                    path = path.substring(1);

                if (path.equalsIgnoreCase("edit")) {
                    fragment = new ProfileEditFragment();
                } else if (path.equalsIgnoreCase("list") || path.equalsIgnoreCase("filter")) {
                    fragment = new PersonListFragment();
                } else if (path.equalsIgnoreCase("chats")) {
                    fragment = new ConversationFragment();
                } else if (uri.getQueryParameter("id") == null) {
                    if (path.equalsIgnoreCase("appointments")) {
                        fragment = new RefreshableFragment();
                    }
                }
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostRecommendations)) {
                fragment = new EntityListFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostNavDialog) || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostCompanies) && uri.getBooleanQueryParameter("navDialogCompanies", false)) {
                // && binds tighter than ||, so this matches the navigation-dialog host, or the
                // companies host with navDialogCompanies=true.
                fragment = new NavigationListFragment();
            }
        } else if (UriUtils.isFileScheme(uriScheme) || UriUtils.isHttpScheme(uriScheme)){
            // For http and file links the list side takes only index pages (isIndex=1); others go
            // to createDetailFragment.
            if (showWebView) {
                fragment = createWebFragment(uri, uriScheme, uriHost);
            }
        }

        if (fragment != null)
            fragment.setArguments(args);

        return fragment;
    }

    /**
     * applyRequest skips a null fragment, so this returns null when no list route matches.
     */
    public static Fragment createListFragmentFor(LinkRequest request) {
        Fragment fragment = createListFragment(request.getUri());
        applyRequest(fragment, request);
        return fragment;
    }

    /**
     * Creates the detail fragment for a link URI.
     */
    public static Fragment createDetailFragment(Uri uri) {
        if (uri == null)
            return null;

        // Same isIndex test as the list side, used the other way round: webview, http and file
        // links become detail fragments only when isIndex is not 1.
        boolean showWebView = (uri.getQueryParameter("isIndex") != null && uri.getQueryParameter("isIndex").equals("1"));

        Fragment fragment = null;
        String uriHost = uri.getHost();
        String uriScheme = uri.getScheme();
        if (UriUtils.isAppScheme(uriScheme)) {

            // A companies link is a detail only with an id and no mainId, the exact complement of
            // the id and mainId test on the list side; the navDialogCompanies flag is not checked
            // here.
            if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostCompanies) && hasId(uri) && TextUtils.isEmpty(uri.getQueryParameter("mainId"))) {
                fragment = new ExhibitorDetailsFragment();
            } else if ((uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostTalks) || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostCompanyAppointment))
                    && hasId(uri)) {
                // Company appointment links share the talk detail view.
                fragment = new TalkDetailsFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostProducts) && hasId(uri)) {
                fragment = new ProductDetailFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostVehicles) && hasId(uri)) {
                // Vehicles use the same product detail view as products.
                fragment = new ProductDetailFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostJobs) && hasId(uri)) {
                fragment = new JobDetailsFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostBrand) && hasId(uri)) {
                fragment = new ExhibitorFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostInfo) && hasId(uri)) {
                fragment = new PressInfoFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostPerson) && hasId(uri)) {
                fragment = new PersonDetailFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostImage)) {
                fragment = new ImageFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostSettings)) {
                fragment = new SettingsFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostHandshake)) {
                fragment = new HandshakeFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostWebview) && !showWebView
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostLinkedinAuth)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostMybookfairAuth)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().syncAuthKey)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostB2cAuth)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostVmpSyncAuth)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostSimpleRedirect)
                    || uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostVideoIncomingCall)) {
                // Besides non-index webview links, the auth and redirect hosts go through
                // createWebFragment, which maps each to its own login or redirect fragment; the
                // incoming-call host has no mapping there and reaches its chat-URL check.
                fragment = createWebFragment(uri, uriScheme, uriHost);
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostFavExport)) {
                fragment = new FavouritesExportFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostVoting)) {
                fragment = new VotingFragment();
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostPics)) {
                // Pics links have no mapping of their own in createWebFragment, so they end as a
                // WebFragment unless the chat-URL or slides checks apply.
                fragment = createWebFragment(uri, uriScheme, uriHost);
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostMatchmaking)) {
                // Only links with an id parameter are details here; without one, fragment stays
                // null. persistentId does not count, unlike hasId, while an empty id= does, since
                // only null is tested.
                if (uri.getQueryParameter("id") != null) {
                    String path = uri.getPath();
                    if (path.startsWith("/"))
                        path = path.substring(1);
                    if (path.equalsIgnoreCase("appointments")) {
                        fragment = new AppointmentFragment();
                    } else if (path.equalsIgnoreCase("appointment_request")) {
                        fragment = new AppointmentRequestFragment();
                    } else {
                        // Any other path, including an empty one, opens the person detail.
                        fragment = new MatchmakingPersonDetailFragment();
                    }
                }
            } else if (uriHost.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostSelfie)) {
                fragment = new SelfieCameraFragment();
            }
        } else if (UriUtils.isFileScheme(uriScheme) || UriUtils.isHttpScheme(uriScheme)){
            if (!showWebView) {
                fragment = createWebFragment(uri, uriScheme, uriHost);
            }
        }

        // Unlike the list side, the bundle is built only after a fragment is chosen and holds just
        // the uri.
        if (fragment != null) {
            Bundle args = new Bundle();
            args.putString("uri", uri.toString());
            fragment.setArguments(args);
        }
        return fragment;
    }

    public static Fragment createDetailFragmentFor(LinkRequest request) {
        Fragment fragment = createDetailFragment(request.getUri());
        applyRequest(fragment, request);
        return fragment;
    }

    /**
     * Falls back to persistentId when id is missing or empty; for ?id=&persistentId=7 this returns
     * 7, and it returns null or empty when neither is set.
     */
    public static String getId(Uri uri) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            id = uri.getQueryParameter("persistentId");
        }
        return id;
    }

    public static String getDateFilter(Uri uri) {
        return uri.getQueryParameter("dateFilter");
    }

    /**
     * True whenever the parameter is present, even as dateFilter= with an empty value.
     */
    public static Boolean hasDateFilter(Uri uri) {
        return getDateFilter(uri) != null;
    }

    /**
     * True when either id or persistentId is non-empty.
     */
    public static Boolean hasId(Uri uri) {
        return !TextUtils.isEmpty(getId(uri));
    }

    /**
     * Picks a web fragment in stages: a known page or login host maps to its own fragment, then a
     * page under the chat URL maps to WebCallFragment, then slides=1 to SlidesFragment, and
     * anything else to a plain WebFragment. It returns null only when a webview link's path has no
     * local web file.
     */
    private static Fragment createWebFragment(Uri url, String scheme, String host) {
        Fragment fragment = null;
        if (UriUtils.isFileScheme(scheme)) {
            // File links are matched by comparing the Uri path with the absolute path of each
            // known local web file; an unmatched file goes on to the generic checks below.
            if (StorageManager.INSTANCE.getWebFile("favorites.html").getAbsolutePath().equals(url.getPath())) {
                fragment = new FavoritesWebFragment();
            } else if (StorageManager.INSTANCE.getWebFile("events.html").getAbsolutePath().equals(url.getPath())) {
                fragment = new SlidesFragment();
            } else if (StorageManager.INSTANCE.getWebFile("quicklinks.html").getAbsolutePath().equals(url.getPath())) {
                fragment = new TilesWebFragment();
            } else if (StorageManager.INSTANCE.getWebFile("voting.html").getAbsolutePath().equals(url.getPath())) {
                fragment = new VotingResultFragment();
            } else if (!TextUtils.isEmpty(AppSettings.getIntroUrlWithoutQuery()) && StorageManager.INSTANCE.getWebFile(AppSettings.getIntroUrlWithoutQuery()).getAbsolutePath().equals(url.getPath())) {
                fragment = new IntroWebFragment();
            }
        } else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostWebview)) {
            String path = url.getPath();
            String filePath = StorageManager.INSTANCE.getWebPath(path);

            // An empty result from getWebPath means no local file backs this path; the error is
            // logged and the whole route yields null.
            if (TextUtils.isEmpty(filePath)) {
                AppLogger.error("path for url " + url.toString() + " does not exist: \"" + path + "\"");
                return null;
            }

            // Stripped after the lookup so the names below compare without the leading slash, e.g.
            // /chat.html becomes chat.html.
            if (path != null && path.startsWith("/"))
                path = path.substring(1);

            if ("favorites.html".equals(path)) {
                fragment = new FavoritesWebFragment();
            } else if ("quicklinks.html".equals(path)) {
                fragment = new TilesWebFragment();
            } else if ("matchmaking.html".equals(path)) {
                fragment = new MatchmakingFragment();
            } else if ("chat.html".equals(path)) {
                String groupId = url.getQueryParameter("group");
                // A non-empty group parameter selects the group chat; a missing or empty one gives
                // the plain ChatFragment.
                if (groupId != null && !groupId.isEmpty()) {
                    fragment = new GroupChatFragment();
                } else {
                    fragment = new ChatFragment();
                }
            } else if ("voting.html".equals(path)) {
                fragment = new VotingResultFragment();
            } else if (path != null && path.equals(AppSettings.getIntroUrlWithoutQuery())) {
                fragment = new IntroWebFragment();
            }
        } else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostLinkedinAuth)) {
            fragment = new UrlRedirectWebFragment();
        } else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostMybookfairAuth)) {
            fragment = new BasicRedirectFragment();
        } else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostSimpleRedirect)) {
            fragment = new SimpleRedirectFragment();
        } else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostVmpSyncAuth)) {
            fragment = new CredentialLoginFragment();
        } else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostB2cAuth)) {
            fragment = new WebReturnFragment();
        } else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().syncAuthKey)) {
            fragment = new OAuthLoginFragment();
        }

        // A fragment chosen above wins over the chat and slides checks that follow.
        if (fragment != null)
            return fragment;

        // URLs below the configured chat URL open the web call view
        if (AppSettings.isChatEnabled()) {
            String chatUrl = SymeVexCFApp.getInstance().getUrlConfig().getString("chat_url", "");
            // An app link (such as the incoming-call link) opens the page of its url parameter,
            // as WebFragment loads it, so that page is the one compared.
            String page = UriUtils.isAppScheme(scheme) && url.getQueryParameter("url") != null ? url.getQueryParameter("url") : url.toString();
            // This is a plain prefix match on the page's whole URL string. An empty or unset chat_url
            // disables it.
            if (!TextUtils.isEmpty(chatUrl) && page.startsWith(chatUrl)) {
                return new WebCallFragment();
            }
        }

        String showSlides = url.getQueryParameter("slides");
        // Only slides=1 shows slides; any other value, or none, falls back to WebFragment.
        if (showSlides != null && "1".equals(showSlides))
            return new SlidesFragment();

        return new WebFragment();
    }

    /**
     * Request extras are merged over the arguments the create methods set, so an extra named uri
     * replaces the routed one. getArguments() is non-null here because both create methods attach
     * a bundle to every fragment they return. setInitialSavedState must run before the fragment is
     * added to a FragmentManager.
     */
    private static void applyRequest(Fragment fragment, LinkRequest request) {
        if (fragment != null) {
            Bundle args = request.getExtras();
            if (args != null) {
                fragment.getArguments().putAll(args);
            }
            fragment.setInitialSavedState(request.getSavedState());
        }
    }
}
