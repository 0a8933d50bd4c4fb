package de.teldatix.android.eyeguidecf.activities;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import app.api.EventRegistration;
import app.api.ExhibitorSync;
import app.api.ItemsLoadedListener;
import app.api.RouteMapManager;
import badge.BadgeCount;
import badge.BadgeManager;
import app.base.BaseActivity;
import beacon.BeaconManager;
import calendar.BaseCalendarFragment;
import app.matchmaking2.ApiBase;
import app.model2.Item;
import app.model2.LoadMode;
import app.dialog2.FavSyncPromptDialog;
import app.dialog2.PermissionDialogFragment;
import app.exhibitor.Company;
import app.favourites.DatedFavourite;
import app.feed.AppSession;
import app.feed.CacheTarget;
import app.feed.CountListener;
import app.feed.Inbox;
import app.feed.RssFeedManager;
import app.lecture.Talk;
import app.lookup.RequestFactory;
import app.matchmaking.MatchmakingFragment;
import app.matchmaking.MatchmakingListener;
import app.matchmaking.MatchmakingManager;
import app.matchmaking.ProfileEditFragment;
import app.matchmaking.Refreshable;
import app.matchmaking.WebCallFragment;
import app.model3.EntityKey;
import app.model3.TileItem;
import app.ui.components.TourOverlayView;
import app.query.HallQuery;
import app.query.ProductItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import me.drakeet.support.toast.ToastCompat;
import app.database2.EventLogger;
import app.ui2.BaseWebFragment;
import app.ui2.CaptureFragment;
import app.ui2.WebFragment;
import app.ui2.ExtendedScreenFragment;
import app.ui2.HallPlanFragment;
import app.ui2.ImageFragment;
import app.ui2.IntroWebFragment;
import app.ui2.KeyDownListener;
import app.ui2.NoteEditFragment;
import app.util.AnalyticsTracker;
import app.util.ContactIntents;
import app.util.DisplayUtils;
import app.util.FontUtils;
import app.util.FragmentRouter;
import app.util.LinkRequest;
import app.util.NavigationState;
import app.util.UriUtils;
import app.util.WifiConnector;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import de.teldatix.android.eyeguidecf.views.BannerView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die Activity, welche die Topbar und die Tabs enthält.
 *
 * Enthält maximal zwei Fragmentcontainer, details und master. Wenn kein
 * Tablet: Es wird nur der Detailcontainer angezeigt
 */

public class EgcfFragmentActivity extends BaseActivity implements
        BaseWebFragment.FragmentListener, AppSession.NavigationCallback, ItemsLoadedListener, CountListener,
        MatchmakingListener, Refreshable {

    /**
     * Set in initializeUi before resetUI runs, because resetUI and showDescriptor open
     * transactions on it straight away.
     */
    protected FragmentManager fragmentManager;
    /**
     * Shown by resetUI from the kiosk banner preferences; while it is visible, showBanner and
     * updateBannerVisibility keep rightBanner hidden so two banners never show together.
     */
    BannerView topBanner;
    BannerView rightBanner;
    /**
     * Fragment in R.id.left_layout. In the single-pane layout a detail fragment is also placed
     * here, so code must not assume this is a list fragment.
     */
    protected Fragment leftFragment;
    /**
     * Fragment in R.id.right_layout; it is set only by the dual-pane branch of showDescriptor,
     * where an ImageFragment stands in when there is no detail content.
     */
    protected Fragment rightFragment;
    /**
     * Adapter and scroll position handed over by showList and read back by the next list fragment
     * through getAdapter and getScrollPosition; clearPending resets them to null and -1.
     */
    ListAdapter listAdapter;
    int listPosition;
    /**
     * The fragment that called requestShow; createCustomDialog asks it to build the dialog, and
     * removeRequest dismisses the dialog only when the same fragment asks.
     */
    BaseWebFragment dialogRequester;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Computed in initializeUi before resetUI, because initTabs drops the QRSCANNER tab when this
     * is false.
     */
    private boolean qrScannerAvailable;
    /**
     * Written only by resetUI; true when the master_detail_dual layout is in use. showDescriptor
     * and saveCurrentTabUris read it to decide which history entry a fragment belongs to.
     */
    private boolean dualPaneActive;
    private LinearLayout leftTitleContainer;
    /**
     * The EntityKey last passed to setBanner; applyTabConfig turns it into banner arguments, and
     * removeBanner clears it only when the same instance is removed.
     */
    private EntityKey pendingTabConfig;
    /**
     * Tab type to TileItem, rebuilt by initTabs on every resetUI; hasTab, getHomeUri, tabForUri
     * and the badge methods all look tabs up here.
     */
    private HashMap<TileItem.TileType, TileItem> tabControllerMap;
    private TabHost tabHost;
    private TabWidget tabWidget;
    /**
     * Tab type of the screen being shown, set near the end of showDescriptor and stored with each
     * pushed history entry.
     */
    private TileItem.TileType currentTab;
    /**
     * Tab tags in the order the tabs were added; getHomeUri falls back to the first entry when the
     * start controller has no tab.
     */
    private ArrayList<String> tabTags;
    private int tabCount;
    /**
     * While true, onConfigurationChanged leaves the layout as it is instead of rebuilding it.
     */
    private boolean fullscreen;
    /**
     * System.nanoTime() at onStart; onStop adds the elapsed whole seconds to the stored usage time
     * that maybeRequestReview compares against.
     */
    private long resumeNanos;
    private ViewGroup filterContainer;
    private TextView filterBadge;
    private View.OnClickListener filterClickListener;
    private ActivityResultLauncher<Intent> permissionLauncher;
    private Toolbar leftToolbar;
    private Toolbar rightToolbar;
    /**
     * Set by onActivityResult for request code 5 and the interstitial; setBanner consumes it once,
     * onRestart checks it before advancing the banner, and showDescriptor resets it.
     */
    private boolean resultPending;
    /**
     * Both are set by onActivityResult and consumed by checkPendingLink on the next resume, which
     * opens the link returned by the interstitial.
     */
    private boolean returnedFromActivity;
    private String pendingEgcfLink;
    /**
     * kioskTimer returns to the home screen after the idle timeout; kioskAdTimer then shows the
     * kiosk interstitial. kioskAdShowing stops user interaction from resetting the timers while
     * that ad is up.
     */
    private CountDownTimer kioskTimer;
    private CountDownTimer kioskAdTimer;
    private boolean kioskAdShowing;
    /**
     * Tour overlay that points at tabs; it is built in initTabs, attached on the first tab layout
     * pass and set back to null when dismissed.
     */
    private TourOverlayView tabHighlightOverlay;
    private boolean overlayShowing;
    /**
     * Web content version seen in onCreate; onNewIntent clears the history when the stored version
     * no longer matches.
     */
    private long lastVersion;

    /**
     * Added by enableTabLayoutListener and removed once the overlay is attached, so the tab
     * centres are measured after the tab bar has a real layout.
     */
    View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            -> onTabLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

    /**
     * Called on every resume and undone in unregisterListeners on pause; refreshCounts makes the
     * manager report counts back through onCountsChanged.
     */
    private void registerRssListener() {
        // Add this activity as a listener to the central rss feed manager
        RssFeedManager.getInstance().addListener(this);
        RssFeedManager.getInstance().refreshCounts();
    }

    /**
     * Finishes the given activity when the local EYEGUIDECFACTIVITY_SHUTDOWN broadcast arrives.
     * initializeUi registers one instance for the whole app and stores it as the app's activity
     * callback, and onDestroy releases it.
     */
    public final class ShutdownReceiver extends BroadcastReceiver {

        final BaseActivity activity;

        /**
         * @param activity
         *            The activity that's being shut down.
         */
        public ShutdownReceiver(BaseActivity activity) {

            this.activity = activity;

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Other actions are ignored, so the receiver does nothing for broadcasts outside its
            // filter.
            if ("EYEGUIDECFACTIVITY_SHUTDOWN"
                    .equals(intent.getAction())) {

                AppLogger.info("received EYEGUIDECFACTIVITY_SHUTDOWN");
                activity.finish();

            }

        }

    }

    /**
     * Display rotation at the last initializeUi or configuration change; initTabs uses it to
     * choose whether tabs share the screen width or the height. -1 means not yet read.
     */
    private int lastRotation = -1;
    private final boolean initialized = true;

    /**
     * Upper bound for navigationHistory; showDescriptor drops the oldest entry when the stack
     * reaches this size before pushing.
     */
    private final int maxHistorySize = 30;

    /**
     * Back stack of screens. Each NavigationState holds the tab and a stack of one LinkRequest
     * (left only) or two (left below, right on top).
     */
    private Stack<NavigationState> navigationHistory;
    /**
     * Double-back-to-quit flag: the first back press with no history shows a toast, the second
     * finishes; any new screen in showDescriptor resets it.
     */
    private boolean backPressedOnce;

    IntentFilter shutdownFilter = new IntentFilter();


    @Override
    public void setProgressVisible(boolean visible) {
        // The filter container may be missing from the inflated layout, so the call is a no-op
        // then.
        if (filterContainer != null) {
            filterContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called before every openUri and on back, so an adapter handed over by showList reaches only
     * the screen opened right after it.
     */
    private void clearPending() {
        listAdapter = null;
        listPosition = -1;
    }

    @Override
    public void setBanner(EntityKey holder) {
        // A result from an interstitial or request code 5 means this call re-announces the banner
        // that was already showing: the flag is consumed and the right banner is shown again only
        // when the names match. For example, pending "home" and holder "home" shows it; holder
        // "info" leaves it as it is.
        if (resultPending && pendingTabConfig != null) {
            resultPending = false;
            if (pendingTabConfig != null && holder != null
                    && pendingTabConfig.getName().equals(holder.getName())) {
                updateBannerVisibility(true);
            }

        } else {
            // Outside that case the holder replaces the pending config, including null, which
            // applyTabConfig turns into the default banner call.
            pendingTabConfig = holder;
            applyTabConfig();
        }
    }

    /**
     * Passes the pending EntityKey to showBanner by position: name as the banner ids, key as
     * target, category as tag, isFavorite as the animation-disabled flag and isVisible as the
     * slides flag. With no pending key, the banner is requested with null ids, which hides it.
     */
    private void applyTabConfig() {
        EntityKey holder = pendingTabConfig;
        if (holder != null) {
            String tabTag = holder.getName();
            String visual = holder.getKey();
            String bannerIds = holder.getCategory();
            boolean showBar = holder.isFavorite();
            boolean slides = holder.isVisible();
            showBanner(tabTag, visual, bannerIds, showBar, slides);
        } else {
            showBannerFromIntent(null, null, null);
        }
    }

    /**
     * Forwards a tap on the toolbar filter icon to the listener that a fragment set through
     * setFabClickListener; nothing happens when no listener is set.
     */
    private void dispatchFilterClick(View toolbar) {
        View.OnClickListener listener = filterClickListener;
        if (listener != null) {
            listener.onClick(toolbar);
        }
    }

    @Override
    public void onCountsChanged(List<Long> numbers) {
        // An empty or null list leaves the RSS badges untouched; otherwise all RSS badges are
        // cleared first so that feeds dropped from the list lose their counts.
        if (numbers != null && numbers.size() > 0) {
            BadgeManager.getInstance().clearBadges(BadgeManager.BadgeType.RSS);


            for (int i = 0; i < numbers.size(); i++) {

                Long unread = numbers.get(i);
                // Position i in the counts list is matched to feed i of the RSS manager; a feed
                // with no URL or count is skipped.
                URL url = RssFeedManager.getInstance().getFeedUrl(i);
                if (url != null && unread != null) {
                    String tag = UriUtils.fileName(url);
                    if (tag != null) {

                        // The feed file name picks the tab: "info.rss" becomes "INFO", which
                        // parseTabType turns into TileType.INFO. File names that are not a tab
                        // type give null and are skipped.
                        String tagName = tag.replace(".rss", "").toUpperCase(Locale.ENGLISH);
                        TileItem.TileType type = parseTabType(tagName);

                        if (type != null) {
                            BadgeCount count = new BadgeCount(unread.intValue(), 0);
                            BadgeManager.getInstance().setBadge(BadgeManager.BadgeType.RSS, count);
                            BadgeManager.getInstance().assignBadge(type, BadgeManager.BadgeType.RSS);

                            // Reads the total for the tab after assigning, since a tab can combine
                            // several badge sources.
                            int current = BadgeManager.getInstance().getBadgeCount(type);

                            updateTabBadgeFor(type, current);
                        }
                    }
                }
            }

        }
    }

    private void showBanner(@Nullable String bannerIds, String target, @Nullable String tag, boolean animDisabled, boolean slides) {

        // The banner is requested only when ids are given, the screen is at least 320 pixels wide
        // and the top banner is not showing; every other case hides the right banner.
        if (!TextUtils.isEmpty(bannerIds) && SymeVexCFApp.getInstance().getDisplayMetrics().widthPixels >= 320 && (topBanner == null || topBanner.getVisibility() != View.VISIBLE)) {
            AppSession.getInstance().displayBanner(bannerIds, target, tag, animDisabled, slides);
        } else {
            updateBannerVisibility(false);
        }
    }

    private void showBannerFromIntent(@Nullable String bannerIds, String target, @Nullable String tag) {

        // Reuses the right banner's own animation setting, with slides as its opposite.
        // rightBanner must already be bound, so this only works after resetUI has run.
        boolean animDisabled = rightBanner.isAnimationDisabled();
        boolean slides = !rightBanner.isAnimationDisabled();
        showBanner(bannerIds, target, tag, animDisabled, slides);
    }

    /**
     * The right banner becomes visible only when asked to and the top banner is not visible; in
     * both other cases it is set to GONE.
     */
    private void updateBannerVisibility(boolean show) {
        int visibility;
        if (show) {
            if (topBanner == null || topBanner.getVisibility() != View.VISIBLE) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
        } else {
            visibility = View.GONE;
        }
        rightBanner.setVisibility(visibility);
    }

    /**
     * Builds the tab list from the "controllerInfos" config array. Entries that are not maps are
     * skipped, and a missing or non-array value gives an empty list, which leaves the activity
     * without tabs.
     */
    private List<TileItem> readTabControllers() {
        Object info = SymeVexCFApp.getInstance().getConfig().get("controllerInfos");
        List<TileItem> tabs = new ArrayList<>();
        if (info instanceof Object[]) {
            Object[] infos = (Object[]) info;

            for (int i = 0; i < infos.length; i++) {
                Object o = infos[i];
                if (o instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) o;
                    String controllerType = (String) map.get("controllerType");
                    String tabBarTitle = (String) map.get("tabBarTitle");
                    String bgImage = (String) map.get("bgImage");
                    String navBarTitle = (String) map.get("navBarTitle");
                    Object[] bannerIds = (Object[]) map.get("bannerList");
                    Object[] bannerDestinations = (Object[]) map.get("bannerDestinations");
                    String bannerIdString = "";
                    String bannerDestinationString = "";

                    String url = (String) map.get("url");
                    Boolean showNavBar = (Boolean) map.get("showNavBar");
                    Boolean slides = (Boolean) map.get("slides");
                    // Banner ids and destinations are joined with '|' at matching positions. Ids
                    // [a, b, c] with destinations [x, y] give "a|b|c" and "x|y|", so a missing
                    // destination leaves an empty slot and the positions still line up.
                    if (bannerIds != null && bannerIds.length > 0) {
                        StringBuilder bannerIdBuilder = new StringBuilder();
                        StringBuilder destinationBuilder = new StringBuilder();
                        for (int j = 0; j < bannerIds.length; j++) {
                            if (j > 0) {
                                bannerIdBuilder.append('|');
                                destinationBuilder.append('|');
                            }
                            bannerIdBuilder.append(bannerIds[j]);
                            if (bannerDestinations != null && j < bannerDestinations.length) {
                                destinationBuilder.append(bannerDestinations[j]);
                            }
                        }
                        bannerIdString = bannerIdBuilder.toString();
                        bannerDestinationString = destinationBuilder.toString();
                    }
                    TileItem.TileType type = parseTabType(controllerType);
                    // Boolean.TRUE.equals turns a missing showNavBar or slides entry into false
                    // instead of failing on unboxing.
                    tabs.add(new TileItem(type, tabBarTitle, bannerIdString, bannerDestinationString, bgImage, navBarTitle, url, Boolean.TRUE.equals(showNavBar), Boolean.TRUE.equals(slides)));
                }
            }
        } else {
            AppLogger.info("no tabControllers!!!");
        }
        return tabs;
    }

    /**
     * Unregisters the shutdown receiver of this activity, so the next main screen registers its own.
     */
    @Override
    public void onDestroy() {
        // The receiver is unregistered only if it belongs to this instance, so a newer main
        // activity that registered its own receiver keeps it.
        ShutdownReceiver receiver = SymeVexCFApp.getInstance() != null ? SymeVexCFApp.getInstance().getActivityCallback() : null;
        if (receiver != null && receiver.activity == this) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
            SymeVexCFApp.getInstance().setActivityCallback(null);
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initializeUi(Bundle savedInstanceState) {
        // Logs the web content version this screen is built against, the same value onCreate
        // stores as lastVersion.
        AppLogger.info("initializeUI "+ ContentSyncManager.getStoredVersion(CacheTarget.WEB));

        // When the app config is not loaded yet, nothing is built; redirectIfNotReady either
        // restarts the start activity or waits for a later intent.
        if (redirectIfNotReady(getIntent(), false)) {
            AppLogger.info("callingStartActivity");
            return;
        }
        // The receiver slot is app-wide, so a second instance of this activity does not register
        // another receiver while the first one holds it.
        if (SymeVexCFApp.getInstance().getActivityCallback() == null) {

            shutdownFilter.addAction("EYEGUIDECFACTIVITY_SHUTDOWN");
            ShutdownReceiver shutdownReceiver = new ShutdownReceiver(this);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                    .getInstance(SymeVexCFApp.getInstance().getApplicationContext());
            localBroadcastManager.registerReceiver(shutdownReceiver,
                    shutdownFilter);

            SymeVexCFApp.getInstance().setActivityCallback(shutdownReceiver);

        }

        boolean lateRestore = false;
        if (savedInstanceState != null) {
            // History saved by onSaveInstanceState under "egcf-history" is rebuilt bottom to top
            // in array order, so the saved top is again on top.
            Parcelable[] stateArr = savedInstanceState.getParcelableArray("egcf-history");
            navigationHistory = new Stack<>();
            if (stateArr != null) {
                for (Parcelable parcelable : stateArr) {
                    navigationHistory.push((NavigationState) parcelable);
                }
            }
            // A non-empty restored history makes handleStartIntent redisplay its top entry instead
            // of opening the home screen.
            lateRestore = !navigationHistory.isEmpty();

        }

        if (navigationHistory == null) {
            navigationHistory = new Stack<>();
        }


        // Must be set before resetUI, since initTabs removes the QR scanner tab when no scanner is
        // available.
        qrScannerAvailable = ContactIntents.hasQrScanner(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Read before resetUI so initTabs can size the tabs for the current rotation.
        lastRotation = display.getRotation();
        AppLogger.info("getRotation " + display.getRotation());
        resultPending = false;
        fragmentManager = getSupportFragmentManager();
        // Builds the layout for the current orientation; it needs fragmentManager from the line
        // above.
        resetUI(getResources().getConfiguration().orientation);
        handleStartIntent(getIntent(), lateRestore);
    }

    /**
     * Refreshes the matchmaking tab count from the badge manager; it does nothing when the
     * activity is finishing or there is no matchmaking tab.
     */
    private void refreshMatchmakingBadge() {
        if (!isFinishing()) {
            TileItem.TileType type = TileItem.TileType.MATCHMAKING;
            if (hasTab(type)) {
                int current = BadgeManager.getInstance().getBadgeCount(type);

                updateTabBadgeFor(type, current);
            }
        }
    }

    @Override
    public void refresh() {
        updateFavorites(ExhibitorSync.getInstance().getSummaries());
    }

    /**
     * Rebuilds the favourites badge from the given list and shows its count on the favourites tab;
     * the list must not be null.
     */
    private void updateFavorites(List<DatedFavourite> list) {
        BadgeManager.getInstance().clearBadges(BadgeManager.BadgeType.FAVORITES);
        for (DatedFavourite datedFavourite : list) {
            BadgeManager.getInstance().setBadge(BadgeManager.BadgeType.FAVORITES, datedFavourite);
        }

        // Favorites: prefer HTML tab if defined, else fallback to native
        TileItem.TileType target = TileItem.TileType.HTML_FAVORITES;
        // The badge goes to exactly one tab: the HTML favourites tab if configured, else the
        // native favourites tab.
        if (hasTab(target)) {
            BadgeManager.getInstance().assignBadge(target, BadgeManager.BadgeType.FAVORITES);
        } else {
            target = TileItem.TileType.FAVORITES;
            BadgeManager.getInstance().assignBadge(target, BadgeManager.BadgeType.FAVORITES);
        }

        int current = BadgeManager.getInstance().getBadgeCount(target);

        updateTabBadgeFor(target, current);


    }


    private void showAlarmPermissionDialog() {

        // The dialog's callback receives whether the user agreed; onAlarmDialogResult opens the
        // system page on agreement.
        new PermissionDialogFragment(show -> onAlarmDialogResult(show))
                .show(getSupportFragmentManager(), "dialog_permission_alarms");
    }

    private void onAlarmDialogResult(boolean show) {

        if (show) {
            // Opens the exact-alarm settings page for this package through the launcher registered
            // in onCreate; its result reaches onAlarmPermissionResult, which reschedules pending
            // notifications on RESULT_OK.
            Intent alarmSettings = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            alarmSettings.setData(Uri.parse("package:" + getPackageName()));
            permissionLauncher.launch(alarmSettings);
        }

    }

    private void onTimedNotificationEvent(int code) {
        // Code 1 from TimedNotificationManager leads to the alarm permission dialog; other codes
        // are ignored.
        if (code == 1) {
            showAlarmPermissionDialog();
        }
    }


    /**
     * Decides whether the left title bar and the right toolbar show for the current fragments and
     * tab.
     */
    private void updateToolbarVisibility() {
        TileItem item = tabControllerMap.get(currentTab);
        boolean leftVisible = true;
        boolean itemVisible = item != null && item.isVisible();
        Uri leftUri = leftFragment != null && leftFragment.getArguments() != null ?
                Uri.parse(leftFragment.getArguments().getString("uri")) : null;
        Uri itemUri = item != null ? item.getUri() : null;
        // Capture, call and intro screens never show the left title bar, and the calendar hides it
        // when the tab bar is hidden.
        if (leftFragment instanceof CaptureFragment || leftFragment instanceof WebCallFragment || leftFragment instanceof IntroWebFragment || (leftFragment instanceof BaseCalendarFragment && tabWidget.getVisibility() == View.GONE)) {
            leftVisible = false;
        } else if (itemUri != null && itemUri.equals(leftUri)) {
            leftVisible = itemVisible;
        }
        AppLogger.info("checkToolbarVisibility left visible " + leftVisible);

        leftTitleContainer.setVisibility(leftVisible ? View.VISIBLE : View.GONE);
        // The right toolbar is hidden while the right pane holds the ImageFragment placeholder.
        if (rightFragment instanceof ImageFragment) {

            if (rightToolbar != null) {
                rightToolbar.setVisibility(View.GONE);
            }

        } else {
            if (rightToolbar != null) {
                rightToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Marks the review as shown when the flow completes, so maybeRequestReview does not start it
     * again.
     */
    private static void onReviewDone(Task<Void> task) {

        AppLogger.info("review done");

        AppSettings.setReviewShown(true);
    }

    private static void onReviewError(Exception e) {

        AppLogger.info("launchReviewFlow failed");

    }

    @Override
    public void setSplashId(String facility) {
        // An empty facility shows nothing; otherwise the interstitial for it is opened with the
        // path AppSession gives for that facility.
        if (!TextUtils.isEmpty(facility)) {
            ContactIntents.showInterstitial(facility, AppSession.getInstance().getInterstitialPath(facility), this);
        }
    }

    private void onTabLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        showTabHighlightOverlay();
    }

    /**
     * Places each overlay target on the centre of its tab and attaches the overlay on the first
     * call. It does nothing once the overlay is gone or finished.
     */
    private void showTabHighlightOverlay() {
        if (tabHighlightOverlay == null || tabHighlightOverlay.isFinished()) {
            return;
        }
        boolean changed = false;
        List<TourOverlayView.OverlayTarget> overlayList = tabHighlightOverlay.getTargetList();
        for (TourOverlayView.OverlayTarget overlay : overlayList) {
            TileItem.TileType type = (TileItem.TileType) overlay.getPayload();
            // Each target's payload is a tab type, and the tile's index from initTabs gives the
            // tab view.
            int index = tabControllerMap.get(type).getIndex();
            View view = tabWidget.getChildTabViewAt(index);

            int[] xy = new int[2];
            view.getLocationInWindow(xy);

            // Centre in window coordinates: a tab at x 100 that is 80 wide gives x 140.
            int x = Math.round(xy[0] + view.getWidth() * 0.5f);
            int y = Math.round(xy[1] + view.getHeight() * 0.5f);

            Point point = new Point(x, y);
            // A point of (0, 0) means the tab has not been laid out yet, so the target keeps its
            // old point.
            if (point.x != 0 || point.y != 0) {
                overlay.setPoint(point);
                changed = true;
            }
        }

        // First attach: the overlay goes on top of the content root, the layout listener is
        // removed so this runs once, and touching a target selects its tab.
        if (tabHighlightOverlay.getParent() == null) {
            ViewGroup container = findViewById(android.R.id.content);

            container.addView(tabHighlightOverlay, container.getChildCount());
            overlayShowing = true;
            tabHighlightOverlay.requestLayout();
            tabHighlightOverlay.setOnCloseListener(() -> dismissTabOverlay(container));
            tabWidget.removeOnLayoutChangeListener(layoutChangeListener);

            tabHighlightOverlay.setOnTouchListener(new TourOverlayView.TargetChangedListener() {
                @Override
                public void onTargetChanged(Object payload) {
                    final TileItem.TileType type = (TileItem.TileType) payload;
                    selectTab(type);
                }
            });
        } else if (changed) {
            // Later layout passes only redraw the overlay when a point moved.
            tabHighlightOverlay.invalidate();
        }
    }


    /**
     * Closes the tour: removes the overlay, returns to the start controller's tab and stores the
     * flag that stops enableTabLayoutListener from showing the tour again.
     */
    private void dismissTabOverlay(ViewGroup container) {

        container.removeView(tabHighlightOverlay);
        tabHighlightOverlay = null;
        String tabName = getStartController();
        TileItem item = tabControllerMap.get(parseTabType(tabName));
        if (item != null) {
            selectTab(item.getType());
        }
        overlayShowing = false;
        SymeVexCFApp.getInstance().putBooleanPref("showTabHighlighting", false);
    }

    private void showTabHighlight(TileItem.TileType type) {
        // The tab type gives the page name, so MAP looks for "tabbarhighlight_map.html"; a tab
        // without such a file gets no overlay target.
        String capture = "tabbarhighlight_" + type.name().toLowerCase() + ".html";
        String path = StorageManager.INSTANCE.getWebPath(capture);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The overlay is created on the first tab that has a page, so an app with no such pages
        // never creates it.
        if (tabHighlightOverlay == null) {
            tabHighlightOverlay = new TourOverlayView(this);
        }
        tabHighlightOverlay.addTarget(capture, type);
    }

    private void enableTabLayoutListener() {
        // The listener is added only while "showTabHighlighting" is unset or true;
        // dismissTabOverlay sets it false.
        if (SymeVexCFApp.getInstance().getBooleanSafe("showTabHighlighting", true)) {
            tabWidget.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void removeBanner(EntityKey holder) {
        // Compared by identity, so only the holder that is pending can clear the banner, which
        // then falls back to the default.
        if (holder == pendingTabConfig) {
            pendingTabConfig = null;
            applyTabConfig();
        }
    }

    /**
     * Builds the tab indicator with title and icon and tags it with the tab type, which onClick
     * and highlightTab read back. A width or height of zero or less keeps the layout's own size.
     */
    private TabHost.TabSpec createTabSpec(TileItem.TileType tag, String tabName, int icon, float width, float height) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag.toString());
        LayoutInflater inflater = LayoutInflater.from(this);

        View indicator = inflater.inflate(R.layout.tab_indicator, tabWidget,
                false);
        indicator.setTag(tag);
        TextView title = indicator.findViewById(R.id.tab_indicator_text);
        title.setText(tabName);

        ImageView image = indicator.findViewById(R.id.tab_indicator_icon);
        image.setImageResource(icon);

        LinearLayout.LayoutParams parent = (LinearLayout.LayoutParams) indicator
                .getLayoutParams();
        if (width > 0) {
            parent.width = Math.round(width);
        }
        if (height > 0) {
            parent.height = Math.round(height);
        }
        indicator.setLayoutParams(parent);
        spec.setIndicator(indicator);
        spec.setContent(android.R.id.tabcontent);
        return spec;

    }

    /**
     * Maps a name to the enum by exact, case-sensitive name: "MAP" gives MAP, "map" or an unknown
     * name is logged and gives null, and a null or empty name gives null without logging.
     */
    public static TileItem.TileType parseTabType(String tabName) {

        TileItem.TileType tag = null;
        if (!TextUtils.isEmpty(tabName)) {
            try {
                tag = TileItem.TileType.valueOf(tabName);
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }
        return tag;
    }

    /**
     * Used by openUri to let these document types be opened by another app even in kiosk mode.
     */
    public static boolean isOfficeDocument(String path) {
        return path.toLowerCase().endsWith(".docx") || path.endsWith(".doc") || path.endsWith(".xls") || path.endsWith(".xlsx") || path.endsWith(".ppt") || path.endsWith(".pptx");
    }


    @Override
    public String getTileLabel(TileItem.TileType type) {

        // Returns the tile's navigation bar title, or an empty string when there is no tab of that
        // type.
        TileItem item = tabControllerMap.get(type);
        if (item != null) {
            return item.getNavBarTitle();
        }
        return "";
    }

    /**
     * Finds the tab that an app-scheme URI belongs to, or null. Special hosts are checked first,
     * then the last path segment, so "…/quicklinks.html" gives QUICKLINKS whatever the host.
     */
    private TileItem.TileType tabForUri(Uri uri) {
        if (uri != null && UriUtils.isAppScheme(uri.getScheme())) {
            String host = uri.getHost();
            // Both favourites hosts map to the HTML favourites tab when it exists, else to the
            // native one.
            if (host.equals(SymeVexCFApp.getInstance().uriHostFavorites) || host.equals(SymeVexCFApp.getInstance().htmlFavoritesHost)) {
                TileItem.TileType type = TileItem.TileType.HTML_FAVORITES;
                return !hasTab(type) ? TileItem.TileType.FAVORITES : type;
            }
            // The matchmaking host picks a tab only when that tab exists; otherwise the path
            // checks below still run.
            if (host.equals(SymeVexCFApp.getInstance().uriHostMatchmaking)) {
                TileItem.TileType type = TileItem.TileType.MATCHMAKING;
                if (hasTab(type)) {
                    return type;
                }
            }
            if (uri.getLastPathSegment() != null) {
                if (uri.getLastPathSegment().equals("ihome.html")) {
                    return TileItem.TileType.CATALOG;
                }
                if (uri.getLastPathSegment().equals("highlights.html")) {
                    return TileItem.TileType.HIGHLIGHTS;
                }
                if (uri.getLastPathSegment().equals("favorites.html")) {
                    return TileItem.TileType.HTML_FAVORITES;
                }
                if (uri.getLastPathSegment().equals("index.html")) {
                    return TileItem.TileType.INFO;
                }
                if (uri.getLastPathSegment().equals("matchmaking.html")) {
                    return TileItem.TileType.MATCHMAKING;
                }
                if (uri.getLastPathSegment().equals("quicklinks.html")) {
                    return TileItem.TileType.QUICKLINKS;
                }
                if (uri.getLastPathSegment().equals("events.html")) {
                    return TileItem.TileType.EVENTS;
                }
            } else {
                // A hall URI with no path selects the map, or the finder when showcfinder=1; for
                // example "?showcfinder=1" gives WCFINDER and "?id=3" gives MAP.
                if (host.equals(SymeVexCFApp.getInstance().uriHostHall)) {
                    if (uri.getQueryParameter("showcfinder") != null && uri.getQueryParameter("showcfinder").equals("1")) {
                        return TileItem.TileType.WCFINDER;
                    }
                    return TileItem.TileType.MAP;
                }
                uri.getLastPathSegment();
            }
        }
        return null;
    }

    /**
     * When the map tab is selected while the top history entry is a hall plan with another plan
     * id, carries the selection over to the tab's URI. With tile URI "?id=1", top
     * "?id=2&stand_id=A" and selection "stand_id", the result is "?id=1&map_hints=…&stand_id=A"
     * (hints only when present). Returns null in every other case, so selectTab uses the tile URI.
     */
    Uri resolveMapUri(TileItem.TileType tabType) {
        TileItem item = tabControllerMap.get(tabType);
        Uri mapUri = item.getUri();
        TileItem mapTile = tabControllerMap.get(TileItem.TileType.MAP);
        // The tab must exist in the map; the history must hold more than one entry before its top
        // is looked at.
        if (mapTile != null && mapUri.equals(mapTile.getUri()) && navigationHistory.size() > 1) {
            LinkRequest request = navigationHistory.peek().getHistory().get(0);
            Uri uri = request.getUri();
            if (SymeVexCFApp.getInstance().uriHostHall.equals(uri.getHost())) {
                String mapid = mapUri.getQueryParameter("id");
                String uriid = uri.getQueryParameter("id");
                String selection = HallPlanFragment.getSelectionParam(uri);

                if (!TextUtils.equals(mapid, uriid) && !TextUtils.isEmpty(selection)) {
                    // Only stand selections also carry the map hints of the current URI.
                    if ("stand_list".equals(selection) || "stand_id".equals(selection)) {

                        List<String> list = UriUtils.getMapHints(uri);
                        if (list != null) {
                            mapUri = mapUri.buildUpon().appendQueryParameter("map_hints", UriUtils.joinValues(list)).build();
                        }
                    }
                    return mapUri.buildUpon().appendQueryParameter(selection, uri.getQueryParameter(selection)).build();
                }
            }
        }


        return null;
    }

    @Override
    public Uri getCurrentUri() {
        // URI of the current tab's tile, or null when the current tab has no tile.
        TileItem item = tabControllerMap.get(currentTab);
        return item != null ? item.getUri() : null;
    }

    /**
     * Rebuilds a toolbar's menu for a new fragment: clears old items, inflates the menu resource
     * that a BaseWebFragment returns from getLayoutId when it is positive, and installs the pane's
     * click listener.
     */
    private void setToolbarMenu(Toolbar toolbar, Fragment fragment, Toolbar.OnMenuItemClickListener listener) {
        if (toolbar != null) {
            toolbar.getMenu().clear();
            if (fragment != null && fragment instanceof BaseWebFragment) {
                int menuId = ((BaseWebFragment) fragment).getLayoutId();
                if (menuId > 0) {
                    toolbar.inflateMenu(menuId);
                }
            }
            toolbar.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Routes left-toolbar menu clicks to the left fragment, cast to BaseWebFragment; with no left
     * fragment the click is reported as not handled.
     */
    private final Toolbar.OnMenuItemClickListener leftMenuListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;
            if (leftFragment != null) {
                handled = ((BaseWebFragment) leftFragment).onMenuItem(item);
            }
            return handled;
        }
    };
    private final Toolbar.OnMenuItemClickListener rightMenuListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;
            if (rightFragment != null) {
                handled = ((BaseWebFragment) rightFragment).onMenuItem(item);
            }
            return handled;
        }
    };

    /**
     * Lets a fragment get the menu of the toolbar above its own pane; returns null for a fragment
     * that is in neither pane or whose toolbar is missing.
     */
    public Menu getToolbarMenu(BaseWebFragment fragment) {

        if (fragment.equals(leftFragment)) {
            if (leftToolbar != null) {
                return leftToolbar.getMenu();
            }
        } else if (fragment.equals(rightFragment)) {
            if (rightToolbar != null) {
                return rightToolbar.getMenu();
            }
        }

        return null;
    }

    @Override
    public void openUri(Uri uri) {
        // Clears the handed-over list adapter first; showList calls openUris directly, so its
        // adapter survives.
        clearPending();
        String scheme = uri.getScheme();

        // Web links open in another app when no kiosk timeout is set; in kiosk mode only PDF, MP4
        // and office documents leave the app, and other web links fall through to openUris and are
        // shown in a pane.
        if (UriUtils.isHttpScheme(scheme) && (!AppSettings.isKioskTimeoutSet() || uri.getPath().toLowerCase().endsWith(".pdf"))) {

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(viewIntent);

        } else if (UriUtils.isHttpScheme(scheme) && (!AppSettings.isKioskTimeoutSet() || uri.getPath().toLowerCase().endsWith(".mp4"))) {

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(viewIntent);

        } else if (UriUtils.isHttpScheme(scheme) && (!AppSettings.isKioskTimeoutSet() || isOfficeDocument(uri.getPath()))) {

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(viewIntent);


        } else if (UriUtils.isAppScheme(scheme) && uri.getHost().equals(SymeVexCFApp.getInstance().uriHostBrowser)) {

            String link = uri.getQueryParameter("url");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        } else if (UriUtils.isAppScheme(scheme) && uri.getHost().equals(SymeVexCFApp.getInstance().uriHostWifi)) {
            BaseWebFragment fragment = null;
            // Wi-Fi links are handed to the right fragment if it is a web fragment, else to the
            // left one, else to null.
            if (rightFragment instanceof BaseWebFragment) {
                fragment = (BaseWebFragment) rightFragment;
            } else if (leftFragment instanceof BaseWebFragment) {

                fragment = (BaseWebFragment) leftFragment;
            }
            WifiConnector.connectFromUri(uri, fragment);

        }else if (UriUtils.isAppScheme(scheme) && uri.getHost().equals(SymeVexCFApp.getInstance().uriHostWebdata) && uri.getPath().toLowerCase().endsWith(".pdf")) {
            try {
                String path = uri.getPath();
                File webDir = StorageManager.INSTANCE.getWebDir(false);
                File file = new File(webDir, path);
                Fragment frag = null;
                if (rightFragment instanceof BaseWebFragment) {
                    frag = rightFragment;
                } else if (leftFragment instanceof BaseWebFragment) {
                    frag = leftFragment;
                }
                if (frag != null) {
                   ContactIntents.openPdf((BaseWebFragment) frag, file);
                }
            } catch (Exception e) {

                Toast.makeText(this, getString(R.string.error_opening_pdf), Toast.LENGTH_LONG).show();
                AppLogger.error(EgcfFragmentActivity.class, e);
            }
        } else if (!UriUtils.isAppScheme(scheme) && !UriUtils.isHttpScheme(scheme) && !UriUtils.isFileScheme(scheme)) {

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception exe) {
                Toast.makeText(this, getString(R.string.not_supported_feature_text), Toast.LENGTH_SHORT).show();
                // Failures for these schemes are not logged as errors; all others are.
                switch (uri.getScheme()) {
                    case "vimeo":
                    case "twitch":
                    case "twitter":
                        break;
                    default:
                        AppLogger.error(exe);
                }

            }
        } else if (uri.getHost() == null) {
            AppLogger.error("ignoring uri: " + uri.toString());
        } else if (uri.getHost().equals(SymeVexCFApp.getInstance().uriHostSwitchtab)) {
            String tabname = uri.getQueryParameter("controllerType");
            TileItem item = tabControllerMap.get(parseTabType(tabname));
            if (item != null) {
                openUri(item.getUri());
            }
        } else if (uri.getHost().equals(SymeVexCFApp.getInstance().homeHost)) {

            openUri(getHomeUri());
        } else if (uri.getHost().equals(SymeVexCFApp.getInstance().uriHostFavoritesSync)) {
            FavSyncPromptDialog.newInstance().show(fragmentManager, "show");

        } else {
            // Every remaining URI is shown in the panes as a single left request.
            openUris(uri, null);
        }
    }

    /**
     * Removes the entry under the top of the history and keeps the top: [A, B, C] becomes [A, C].
     * It needs at least two entries.
     */
    public void swapHistoryTop() {
        NavigationState state = navigationHistory.pop();
        navigationHistory.pop();

        navigationHistory.push(state);
    }

    @Override
    public void removeRequest(BaseWebFragment requester) {
        // Only the fragment that opened the current dialog can close it; any other call is just
        // logged.
        if (requester == dialogRequester) {
            dismissCurrentDialog();
            dialogRequester = null;
        } else {
            if (dialogRequester == null) {

                AppLogger.info("dialog requester is null");
            } else {
                AppLogger.info("dialog requester is " + requester.getClass().getSimpleName());
            }
        }
    }

    private void checkExactAlarmPermission() {
        // Exact alarms need the permission only from Android 12 on; the listener lets the
        // notification manager ask for it later through code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TimedNotificationManager.setListener(code -> onTimedNotificationEvent(code));
            if (TimedNotificationManager.hasPending()) {
                Context context = getApplicationContext();
                //check permission
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms()) {
                    showAlarmPermissionDialog();
                }
            }
        }
    }

    /**
     * Runs on each resume. On a normal resume it opens the session's pending URL, or else may ask
     * for a review; after returning from another activity it opens the link returned by the
     * interstitial, or else may ask for a review.
     */
    protected void checkPendingLink() {
        if (!returnedFromActivity) {
            AppSession session = AppSession.getInstance();
            String uri = session.getPendingUrl();
            if (!TextUtils.isEmpty(uri)) {

                ContactIntents.openPendingUrl(this, uri, AppSession.getInstance().getPendingTitle());
            } else {
                maybeRequestReview();
            }
        } else {
            returnedFromActivity = false;
            if (!TextUtils.isEmpty(pendingEgcfLink)) {
                openUri(Uri.parse(pendingEgcfLink));
                pendingEgcfLink = null;
            } else {
                maybeRequestReview();
            }
        }


    }


    private void onAlarmPermissionResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            // Only pending timed notifications are rescheduled once the permission page reports
            // RESULT_OK.
            if (TimedNotificationManager.hasPending()) {
                TimedNotificationManager.reschedule();
            }
        }
    }

    /**
     * Opens the first screen for a start or new intent. VIEW intents are checked as tagging codes
     * first, then handled as app links; any other intent opens the home screen when the history is
     * empty, or replays the restored top entry when lateRestore is set.
     */
    private void handleStartIntent(Intent intent, boolean lateRestore) {

        if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals("android.intent.action.VIEW"))) {
            Uri uri = intent.getData();
            if (uri != null && handleTaggedUri(uri.toString(), false)) {

                AppLogger.info("handleQRCode: " + uri);
            } else if (uri != null && UriUtils.isAppScheme(uri.getScheme())) {
                AppLogger.info("handleStartIntent: " + uri);
                // A config link applies its query parameters, restarts the kiosk timer and
                // restarts the app through StartActivity one second later; nothing else is opened.
                if (uri.getHost().equals(getString(R.string.uri_host_config))) {
                    if (uri.getBooleanQueryParameter("dump", false)) {
                        AppLogger.error("dump");
                    }
                    SymeVexCFApp.getInstance().applyUriParameters(uri);
                    startKioskTimer();
                    ToastCompat.makeText(getApplicationContext(), "Test config set! Restarting app...", Toast.LENGTH_LONG)
                            .show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent startIntent = new Intent(SymeVexCFApp.getInstance()
                                    .getApplicationContext(), StartActivity.class);
                            startActivity(startIntent);
                            finish();
                        }
                    }, TimeUnit.SECONDS.toMillis(1));
                    return;

                } else if (uri.getHost().equals(getString(R.string.uri_host_video_incoming_call))) {
                    // A second incoming call link is dropped while the left pane already shows a
                    // call.
                    if (leftFragment instanceof WebCallFragment) {
                        AppLogger.info("ignoring another incoming call while in call ");
                        return;
                    }
                }

                // Each extra that names its source is reported as a click for that source together
                // with the URI.
                if (intent.getExtras() != null) {
                    String beacon = intent.getExtras().getString("beaconActionId");
                    if (beacon != null) {

                        AnalyticsTracker.getInstance().trackBeaconClick(beacon, uri.toString());
                    }
                    String geofenceId = intent.getExtras().getString("geofenceActionId");
                    if (geofenceId != null) {

                        AnalyticsTracker.getInstance().trackGeofencingClick(geofenceId, uri.toString());
                    }
                    String actionId = intent.getExtras().getString("PUSH_RECEIVER_EXTRA__ACTION_ID");
                    if (actionId != null) {
                        AnalyticsTracker.getInstance().trackPushRemoteClick(actionId, uri.toString());
                    }
                    String notificationId = intent.getExtras().getString("EXTRA_TIMED_NOTIFICATION_ID");

                    if (notificationId != null) {
                        AnalyticsTracker.getInstance().trackPushLocalClick(notificationId, uri.toString());
                    }
                }
                openUri(uri);
                // If the link opened nothing in the panes, for example because another app handled
                // it, the home screen is opened so the activity is not left empty.
                if (navigationHistory.isEmpty()) {
                    openUri(getHomeUri());
                }
                return;
            }

        }
        if (navigationHistory.isEmpty()) {
            openUri(getHomeUri());
        } else {
            if (lateRestore) {
                restorePreviousHistory(null);
            }

        }
    }

    /**
     * Tries config-driven code formats in order, tag, company, talk, location, innovation; the
     * first that handles the text returns true, otherwise false. Regexes must match the whole text
     * and capture the id in group 1, so "x/(\\w+)" on "x/abc" gives "abc".
     */
    public boolean handleTaggedUri(String scanned, boolean verbose) {

        {
            String tagRegExp = SymeVexCFApp.getInstance().getUrlConfig().getString("tagging_rgx");

            if ((!TextUtils.isEmpty(tagRegExp) & !TextUtils.isEmpty(scanned))) {
                Pattern p = Pattern.compile(tagRegExp);
                Matcher m = p.matcher(scanned);
                if (m.matches()) {
                    String tag = m.group(1);
                    if (!TextUtils.isEmpty(tag)) {
                        // The captured tag is looked up in the "taggingLinks" map; a tag without a
                        // target falls through to the next format.
                        Map<String, String> tagConfig = SymeVexCFApp.getInstance().getConfig().getStringMap("taggingLinks");
                        if (tagConfig != null) {
                            String target = tagConfig.get(tag);
                            if (!TextUtils.isEmpty(target)) {
                                // track scan
                                AnalyticsTracker.getInstance().trackQrScan(tag, null);
                                openUri(Uri.parse(target));
                                return true;
                            }
                        }
                    }

                }
            }
        }
        {
            String tagRegExp = SymeVexCFApp.getInstance().getUrlConfig().getString("companytagging_rgx");

            if ((!TextUtils.isEmpty(tagRegExp) & !TextUtils.isEmpty(scanned))) {
                Pattern p = Pattern.compile(tagRegExp);
                Matcher m = p.matcher(scanned);
                if (m.matches()) {
                    String id = m.group(1);
                    if (!TextUtils.isEmpty(id)) {

                        // A company id counts only when the company is found; the scan is tracked
                        // and its space URI opened.
                        Company company = RequestFactory.fetchCompany(id);
                        if (company != null) {

                            // track scan
                            AnalyticsTracker.getInstance().trackScan(company);
                            openUri(UriUtils.spaceUri(id));
                            return true;
                        }
                    }

                }
            }
        }
        {
            String tagRegExp = SymeVexCFApp.getInstance().getUrlConfig().getString("lecturetagging_rgx");

            if ((!TextUtils.isEmpty(tagRegExp) & !TextUtils.isEmpty(scanned))) {
                Pattern p = Pattern.compile(tagRegExp);
                Matcher m = p.matcher(scanned);
                if (m.matches()) {
                    String id = m.group(1);
                    if (!TextUtils.isEmpty(id)) {

                        // A talk id counts only when the talk is found; its product URI is then
                        // opened.
                        Talk talk = RequestFactory.fetchTalk(id);
                        if (talk != null) {

                            // track scan
                            AnalyticsTracker.getInstance().trackScan(talk);
                            openUri(UriUtils.productUri(id));
                            return true;
                        }
                    }

                }
            }
        }
        {

            String tagRegExp = SymeVexCFApp.getInstance().getUrlConfig().getString("location_url_prefix");
            // The location format uses a plain prefix rather than a regex, and the stand id comes
            // from the "standId" query parameter.
            if (!TextUtils.isEmpty(tagRegExp) & !TextUtils.isEmpty(scanned) && scanned.startsWith(tagRegExp)) {
                Uri uri = Uri.parse(scanned);
                String locationId = uri.getQueryParameter("standId");

                if (!TextUtils.isEmpty(locationId)) {

                    RouteMapManager.getInstance().navigateTo(locationId);
                    // The scan counts as handled only when the route manager knows the current
                    // point; otherwise false is returned and nothing else happens.
                    if (RouteMapManager.getInstance().getCurrentPoint() != null) {
                        if (RouteMapManager.getInstance().needsRestart()) {

                            RouteMapManager.getInstance().markRouteStale();
                        }
                        // Callers that pass verbose also get one step of back navigation after a
                        // handled location or innovation scan.
                        if (verbose) {
                            navigateBack();
                        }
                        return true;
                    }
                }
            }
        }
        {
            String tagRegExp = SymeVexCFApp.getInstance().getUrlConfig().getString("innovation_url_prefix");
            if (!TextUtils.isEmpty(tagRegExp) & !TextUtils.isEmpty(scanned) && scanned.startsWith(tagRegExp)) {
                Uri uri = Uri.parse(scanned);
                // The hall comes from the scanned URI; "*" stands for all halls in the titles and
                // texts below.
                String hall = EventLogger.hallFromUri(uri);
                if (hall != null) {
                    ArrayList<Item> plist = new HallQuery(hall).loadItems(LoadMode.LIST);
                    ArrayList<ProductItem> products = new ArrayList<>();
                    boolean unlocked = EventLogger.isUnlockedState();

                    for (ProductItem product : (ArrayList<ProductItem>) (ArrayList) plist) {

                        // When not yet unlocked, every product of the hall is listed; when
                        // unlocked, only products that are not accessible are listed.
                        if (!unlocked || !product.isAccessible()) {

                            products.add(product);
                        }
                    }
                    String title;
                    if (hall.equals("*")) {
                        title = getString(R.string.innovations_text);
                    } else {

                        title = getString(R.string.ig_innovations_title_hall, hall);
                    }
                    if (products.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        String text;
                        if (unlocked) {
                            if (hall.equals("*")) {
                                // Singular or plural text by count: 1 product picks the singular
                                // string, 3 products the plural one with 3 filled in.
                                text = getString((products.size() == 1) ? R.string.ig_innovation_unlocked : R.string.ig_innovations_unlocked, products.size());
                            } else {

                                text = getString((products.size() == 1) ? R.string.ig_innovation_unlocked_hall : R.string.ig_innovations_unlocked_hall, products.size(), hall);
                            }
                        } else {
                            if (hall.equals("*")) {
                                text = getString((products.size() == 1) ? R.string.ig_innovation_show : R.string.ig_innovations_show, products.size());
                            } else {

                                text = getString((products.size() == 1) ? R.string.ig_innovation_show_hall : R.string.ig_innovations_show_hall, products.size(), hall);
                            }
                        }
                        builder.setTitle(title).setMessage(text).setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });

                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        // With products to show, the unlock is tracked and the hall's innovation
                        // list is opened behind the dialog.
                        AnalyticsTracker.getInstance().trackInnovationUnlock("QRCode",hall,products.size());
                        openUri(UriUtils.innovationHallUri(hall));


                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        String text;
                        if (unlocked) {
                            if (hall.equals("*")) {
                                text = getString(R.string.ig_innovations_already_unlocked);
                            } else {

                                text = getString(R.string.ig_innovations_already_unlocked_hall);
                            }

                        } else {
                            if (hall.equals("*")) {
                                text = getString(R.string.ig_innovations_not_found);
                            } else {

                                text = getString(R.string.ig_innovations_not_found_hall);
                            }
                        }
                        builder.setTitle(title).setMessage(text).setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });

                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        if (verbose) {
                            navigateBack();
                        }

                    }

                    // The hall's clearance flag is stored whether or not any products were found.
                    SymeVexCFApp.getInstance().putSuffixedBoolean("hall_clearance_" + hall, true);

                    return true;
                }


            }
        }

        return false;
    }


    @Override
    public void setBannerClickListener(UUID instanceId, View.OnClickListener listener) {
        boolean skip = false;

        // Requests coming from the fragment currently in the right pane are ignored.
        if (rightFragment instanceof BaseWebFragment && instanceId.equals(((BaseWebFragment) rightFragment).getInstanceId())) {
            skip = true;
        }

        if (!skip) {
            // A listener shows a back arrow as the left toolbar's navigation icon; null removes
            // the icon and the listener.
            if (leftToolbar != null) {
                if (listener != null) {
                    leftToolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
                } else {
                    leftToolbar.setNavigationIcon(null);
                }
                leftToolbar.setNavigationOnClickListener(listener);
            }
        }
    }

    @Override
    public void openTarget(String stand, String target) {
        if (!TextUtils.isEmpty(target)) {
            Uri uri = Uri.parse(target);
            // Non-app targets open through openUrl outside kiosk mode; app targets and every
            // target in kiosk mode go through openUri.
            if (!UriUtils.isAppScheme(uri.getScheme()) && !AppSettings.isKioskTimeoutSet()) {
                openUrl(target);
            } else {
                openUri(uri);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastVersion = ContentSyncManager.getStoredVersion(CacheTarget.WEB);
        // Activity result launchers must be registered before the activity starts, so it is done
        // here and not when the permission page is needed.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onAlarmPermissionResult(result));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start of the time counted as usage by onStop.
        resumeNanos = System.nanoTime();
        if (!redirectIfNotReady(null, false)) {
            if (SymeVexCFApp.getInstance().hasBleFeature() && SymeVexCFApp.getInstance().getBluetoothAdapter() != null) {
                // The Bluetooth hint dialog is shown once, on the first start with BLE hardware;
                // on later starts the permission flow restarts if the BLE service is enabled and
                // no flow is running.
                if (!SymeVexCFApp.getInstance().getBooleanSafe("bleHintShown", Boolean.FALSE)) {
                    SymeVexCFApp.getInstance().putBooleanPref("bleHintShown", true);
                    showDialog(22);
                } else if (AppSettings.isBleServiceEnabled() && !permissionFlowActive) {
                    restartPermissionFlow();
                }
            }
            // Refreshes favourites and matchmaking badges on every start, since their listeners
            // are removed while paused.
            updateFavorites(ExhibitorSync.getInstance().getSummaries());
            refreshMatchmakingBadge();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        long now = System.nanoTime();
        long start = resumeNanos;
        // Adds the elapsed whole seconds to the stored usage time: 90.7 s adds 90. A non-positive
        // difference adds nothing.
        if (now - start > 0L) {
            AppSettings.setUsageTime((now - start) / 1000000000L + AppSettings.getUsageTime());
        }
        // Timed notifications must not call back into a stopped activity.
        TimedNotificationManager.setListener(null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // After coming back, the right banner advances to its next image, except when an activity
        // result is about to re-announce the banner.
        if (rightBanner != null && rightBanner.getVisibility() == View.VISIBLE && !resultPending) {
            rightBanner.showNextNow();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch restarts the idle countdown, except while the kiosk ad is up.
        if (!kioskAdShowing) {
            resetKioskTimer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result marks the return so checkPendingLink on the following resume takes the
        // pending-link path.
        returnedFromActivity = true;
        if (requestCode == 5) {
            resultPending = true;
        } else if (requestCode == ContactIntents.REQUEST_INTERSTITIAL) {
            resultPending = true;
            if (data != null) {
                // The interstitial can return a link in "egcfLink" that checkPendingLink opens on
                // resume.
                pendingEgcfLink = data.getStringExtra("egcfLink");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the right fragment, then the left fragment, then the history; back is
        // always reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rightFragment instanceof KeyDownListener && ((KeyDownListener) rightFragment).onKeyDown(keyCode, event)) {
                return true;
            }
            if (leftFragment instanceof KeyDownListener && ((KeyDownListener) leftFragment).onKeyDown(keyCode, event)) {
                return true;
            }
            return navigateBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        AppLogger.info("onResume EgcfFragmentActivity");
        super.onResume();

        // Nothing is resumed while the app config is not loaded; a restart of the start activity
        // may be triggered.
        if (redirectIfNotReady(null, true)) return;

        if (leftFragment != null && leftToolbar != null && leftFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) leftFragment).buildMenu(leftToolbar.getMenu());
        }

        if (rightFragment != null && rightToolbar != null && rightFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) rightFragment).buildMenu(rightToolbar.getMenu());
        }
        // Pausing or disabling beacon scanning here is undone by the same call with true in
        // onPause.
        applyWakeLock(false);

        startKioskTimer();
        // Must run after the kiosk timer starts so a returned link opens within a running
        // countdown.
        checkPendingLink();
        enableTabLayoutListener();

        checkFavoriteChanges();

        ExhibitorSync.getInstance().addSyncListener(this);
        registerRssListener();
        registerAppServices();

        // Registration statuses are refreshed only when an event API is configured and the user is
        // activated.
        if (AppSettings.hasEventApiUrl() && SymeVexCFApp.getInstance().isUserActivated()) {
            EventRegistration.refreshStatusesNow(this);
        }
        checkExactAlarmPermission();


    }

    /**
     * Runs once per raised "checkFavChanges" flag: favourite talks with a time, room or cancel
     * flag are collected, listed through a talks URI with their ids joined by commas (ids 4 and 9
     * give "4,9"), added to the inbox and offered in dialog 25. The flag is removed even when
     * nothing changed.
     */
    private void checkFavoriteChanges() {
        if (!SymeVexCFApp.getInstance().getBooleanSafe("checkFavChanges", Boolean.FALSE)) {
            return;
        }
        List<Talk> talks = RequestFactory.getFavoriteTalks();
        ArrayList<Object> changedIds = new ArrayList<>();
        for (Talk talk : talks) {
            if (!talk.hasTimeChangedFlag() && !talk.hasRoomChangedFlag() && !talk.hasCancelledFlag()) {
                continue;
            }
            changedIds.add(talk.getId());
        }
        if (!changedIds.isEmpty()) {
            String[] keys = {"ids", "title"};
            String[] values = {TextUtils.join(",", changedIds), getString(R.string.update_talk_changes_title)};
            Uri uri = UriUtils.appQueryUri(SymeVexCFApp.getInstance().uriHostTalks, keys, values);
            Bundle args = new Bundle();
            args.putParcelable("callUri", uri);
            Inbox.addToInbox(null, null, getString(R.string.update_talk_changes), uri, null, "lecture_change", 0);
            showDialog(25, args);
        }
        SymeVexCFApp.getInstance().removePref("checkFavChanges");
    }

    /**
     * Moves beacon scanning between foreground and background: when scanning runs outside an
     * active event it is suspended or resumed, otherwise it is switched off or on.
     */
    private void applyWakeLock(boolean enabled) {

        if (BeaconManager.isRunning() && !BeaconManager.isEventActive()) {
            if (enabled) {
                BeaconManager.resumeScanning();
            } else {
                BeaconManager.suspendScanning();
            }
        } else {
            BeaconManager.setScanEnabled(enabled);
        }
    }

    @Override
    protected void onPause() {
        // Timers are cancelled but kept, so startKioskTimer on resume can restart them.
        cancelKioskTimers();

        super.onPause();
        applyWakeLock(true);
        // Removes the listeners that onResume added, so no badge update reaches a paused activity.
        unregisterListeners();


    }

    private void unregisterListeners() {

        ExhibitorSync.getInstance().removeSyncListener(this);
        RssFeedManager.getInstance().removeListener(this);
        MatchmakingManager.getInstance().removeListener(this);
        MatchmakingManager.getInstance().removeAppointmentListener(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Both panes get to prepare the dialog before the default preparation.
        if (leftFragment != null && leftFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) leftFragment).prepareDialog(id, dialog);
        }
        if (rightFragment != null && rightFragment instanceof BaseWebFragment) {

            ((BaseWebFragment) rightFragment).prepareDialog(id, dialog);
        }
        super.onPrepareDialog(id, dialog, args);
    }


    /**
     * Chooses the requested orientation and tab bar visibility. Tablets may rotate freely; phones
     * may rotate only when a pane's fragment allows it, otherwise they are held in portrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void updateOrientation() {

        boolean single = false;
        if (leftFragment != null && AppSettings.isRotationApplicable(leftFragment)) {
            single = true;

        } else if (rightFragment != null && AppSettings.isRotationApplicable(rightFragment)) {
            single = true;
        }
        if (DisplayUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            AppLogger.info(getClass(), "set orientation full user (checkOrientation)");

        } else {

            if (single) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            AppLogger.info(getClass(), "set orientation portrait (checkOrientation)");
        }
        // The tab bar is hidden on a phone in landscape with a rotating fragment, and for note,
        // capture or call screens in either orientation; else it shows only while the intro should
        // show, and otherwise it is hidden and the drawer indicator turned off.
        if (!DisplayUtils.isTablet() && single && (DisplayUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                || leftFragment instanceof NoteEditFragment || leftFragment instanceof CaptureFragment || leftFragment instanceof WebCallFragment) {
            tabWidget.setVisibility(View.GONE);
        } else if (AppSettings.shouldShowIntro()) {
            tabWidget.setVisibility(View.VISIBLE);
        } else {
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
            tabWidget.setVisibility(View.GONE);
        }

    }

    /**
     * Sizes the right pane in the dual layout; the container exists only there, so the single
     * layout is left alone.
     */
    private void updateRightPaneLayout(Uri leftUri, @Nullable Uri rightUri) {
        View container = findViewById(R.id.right_layout_container);
        if (container != null) {

            // With both panes filled and a favourites, list or hall screen on the left, the right
            // container gets weight 1.
            if (leftUri != null && rightUri != null && (leftUri.getHost().equals(SymeVexCFApp.getInstance().htmlFavoritesHost) || leftUri.getHost().equals(SymeVexCFApp.getInstance().listHost) || leftUri.getHost().equals(SymeVexCFApp.getInstance().uriHostHall))) {
                ViewGroup.LayoutParams params = container.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).weight = 1.0f;
                }
                // If either side is a hall, full-width, favourites, list or single-pane screen and
                // the case above did not apply, the right container is hidden so the left screen
                // takes the width.
                findViewById(R.id.right_layout_container).setVisibility(View.VISIBLE);
            } else if (leftUri != null && leftUri.getHost().equals(SymeVexCFApp.getInstance().uriHostHall) || rightUri != null && rightUri.getHost().equals(SymeVexCFApp.getInstance().uriHostHall)
                    || (leftUri != null && leftUri.getHost().equals(SymeVexCFApp.getInstance().fullWidthHost)) || (rightUri != null && rightUri.getHost().equals(SymeVexCFApp.getInstance().fullWidthHost))
                    || (leftUri != null && leftUri.getHost().equals(SymeVexCFApp.getInstance().htmlFavoritesHost)) || (rightUri != null && rightUri.getHost().equals(SymeVexCFApp.getInstance().htmlFavoritesHost))
                    || (leftUri != null && leftUri.getHost().equals(SymeVexCFApp.getInstance().listHost)) || (rightUri != null && rightUri.getHost().equals(SymeVexCFApp.getInstance().listHost))
                    || (leftUri != null && leftUri.getHost().equals(SymeVexCFApp.getInstance().singlePaneHost)) || (rightUri != null && rightUri.getHost().equals(SymeVexCFApp.getInstance().singlePaneHost))) {

                findViewById(R.id.right_layout_container).setVisibility(View.GONE);
            } else {

                // All other screens give the right container weight 2.
                ViewGroup.LayoutParams params = container.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).weight = 2.0f;
                }
                findViewById(R.id.right_layout_container).setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected Dialog createCustomDialog(int id, Bundle args) {
        Dialog dialog = null;
        // Dialogs are built by the fragment that requested them; without a requester the left
        // fragment is asked first, then the right one, and null is returned if neither builds one.
        if (dialogRequester != null) {
            dialog = dialogRequester.onCreateDialog(id, args);
        } else {

            AppLogger.info("WARNING: dialogRequester null, custom dialogs must be opened using dialogRequester (ID = " + id + ")");

            if (leftFragment != null && leftFragment instanceof BaseWebFragment) {
                dialog = ((BaseWebFragment) leftFragment).onCreateDialog(id, args);
            }

            if (dialog == null && rightFragment != null && rightFragment instanceof BaseWebFragment) {
                dialog = ((BaseWebFragment) rightFragment).onCreateDialog(id, args);
            }

        }

        return dialog;
    }

    private void registerAppServices() {

        // Adds this activity as matchmaking and appointment listener and asks for a full refresh,
        // whose callbacks update the matchmaking badge.
        MatchmakingManager.getInstance().addListener(this);
        MatchmakingManager.getInstance().addAppointmentListener(this);
        MatchmakingManager.getInstance().refreshAll();
    }

    public void onContactRequest(String id, String name, String message) {

    }

    public void onGroupUpdated(String id, String title, int size, String hash) {

    }

    @Override
    public void onGroupResult(String id, String title, int size, String hash, ApiBase.ChatType type) {

    }

    /**
     * Only refreshes the badge; returning false leaves the message for other handlers.
     */
    public boolean onMessageReceived(String msgId, int ts, String chatId) {
        refreshMatchmakingBadge();
        return false;
    }

    @Override
    public void onUnreadMessages(String chatId, int count) {
        refreshMatchmakingBadge();
    }

    @Override
    public void onBadgeCounts(int messageCount, int requestCount, int appointmentCount) {
        refreshMatchmakingBadge();
    }

    @Override
    public void onChatResult(String chatPartner, String json, int status, String error) {
    }

    @Override
    public void onNewContact() {
        refreshMatchmakingBadge();
    }

    @Override
    public void onContactIgnored() {
        refreshMatchmakingBadge();
    }

    @Override
    public void onReadReceipts(Collection<String> messageIds) {
        refreshMatchmakingBadge();
    }

    @Override
    public void onAppointmentChanged(String requestId, String appointmentId, String error) {
        refreshMatchmakingBadge();
    }

    public void onChatsChanged() {
        refreshMatchmakingBadge();
    }

    public void onAppointmentsChanged() {
        refreshMatchmakingBadge();
    }

    @Override
    public void onItemsLoaded(List<DatedFavourite> list) {
        updateFavorites(list);
    }

    public void onItemsRemoved(Collection<String> ids) {

    }

    @Override
    public Uri getHomeUri() {
        // While the intro is active, home is the intro index page.
        if (AppSettings.isIntroActive()) {
            return UriUtils.currentIndexUri();
        } else {

            boolean introInProgress = SymeVexCFApp.getInstance().getPrefs().getBoolean("introInProgress", false);
            // A leftover intro-in-progress flag is cleared and logged, so a stale intro does not
            // block the home screen.
            if (introInProgress) {
                SymeVexCFApp.getInstance().getPrefs().edit().putBoolean("introInProgress", false).apply();
                AppLogger.error("PREF_INTRO_IN_PROGRESS still set");
            }

            // In kiosk mode a stored "kioskHome" URL is home; an empty value or a parse failure
            // falls back to the start controller tab.
            if (AppSettings.isKioskTimeoutSet()) {
                SharedPreferences pref = SymeVexCFApp.getInstance().getPrefs();
                Uri uri = null;
                String startUrl = pref.getString("kioskHome", null);
                if (!TextUtils.isEmpty(startUrl)) {

                    try {
                        uri = Uri.parse(startUrl);
                    } catch (Exception e) {
                        AppLogger.error(e);
                    }
                    if (uri != null) {
                        return uri;
                    }
                }

            }
            String tabName = getStartController();
            TileItem item = tabControllerMap.get(parseTabType(tabName));
            if (item == null) {

                AppLogger.info("tabType: " + tabName);
                AppLogger.info("tabControllerMap: " + tabControllerMap.toString());
                // no tab for the start controller: the first tab is home
                item = tabTags.isEmpty() ? null : tabControllerMap.get(TileItem.TileType.valueOf(tabTags.get(0)));
            }
            return item != null ? item.getUri() : null;
        }
    }

    private String getStartController() {

        // The configured "startController" names the start tab; without it the catalog tab is
        // used.
        return SymeVexCFApp.getInstance().getConfig().getStringOrDefault("startController", TileItem.TileType.CATALOG.toString());
    }

    /**
     * Starts the idle countdown of "kioskTimeout" seconds; zero or a missing value turns kiosk
     * timing off. If an ad countdown already exists only that one is restarted, otherwise the main
     * timer is created once and restarted.
     */
    private void startKioskTimer() {
        kioskAdShowing = false;
        long value = SymeVexCFApp.getInstance().getLongSafe("kioskTimeout", -1l);

        if (value > 0) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer.start();
                AppLogger.info("Restarted kiosk ad timer");
            } else {
                if (kioskTimer != null) {
                    kioskTimer.cancel();
                } else {

                    kioskTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(value), TimeUnit.SECONDS.toMillis(value)) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            return;
                        }

                        @Override
                        public void onFinish() {

                            // When the timeout expires the history is cleared and home opened,
                            // unless exactly one screen is in the history; an empty history also
                            // reopens home.
                            if (navigationHistory.size() != 1) {

                                navigationHistory.removeAllElements();
                                openUri(getHomeUri());
                            }
                            // After returning home the ad countdown starts, "kioskAdTimeout"
                            // seconds with 45 as default, and only if an ad spec is stored. With a
                            // timeout of 120 the home screen comes after 120 idle seconds and the
                            // ad 45 seconds later.
                            final long delay = SymeVexCFApp.getInstance().getLongSafe("kioskAdTimeout", 45L);
                            final String interstitialUrl = SymeVexCFApp.getInstance().getStringPrefs("kioskAdSpec");
                            if (delay > 0 && !TextUtils.isEmpty(interstitialUrl)) {

                                kioskAdTimer = new CountDownTimer(TimeUnit.SECONDS
                                        .toMillis(delay), TimeUnit.SECONDS.toMillis(delay)) {

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        // While the ad shows, onUserInteraction leaves the timers
                                        // alone.
                                        kioskAdShowing = true;
                                        ContactIntents.showInterstitial(interstitialUrl, AppSession.getInstance().getInterstitialFile(interstitialUrl), EgcfFragmentActivity.this);


                                    }
                                };
                                kioskAdTimer.start();
                            }
                        }
                    };
                }
                kioskTimer.start();
                AppLogger.info("Started kiosk timer with timeout " + value);
            }
        }
    }

    /**
     * Stops both countdowns without dropping them, so they can be restarted.
     */
    private void cancelKioskTimers() {
        if (kioskTimer != null) {
            kioskTimer.cancel();
        }

        if (kioskAdTimer != null) {
            kioskAdTimer.cancel();
        }


    }

    @Override
    @SuppressLint("WrongConstant")
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout for the new configuration instead of letting the activity restart;
        // in fullscreen, or before the history exists, only the default handling runs.
        if (navigationHistory != null && !fullscreen) {
            // Pending transactions are flushed so the fragments saved next are the ones on screen.
            fragmentManager.executePendingTransactions();
            saveCurrentTabUris();
            super.onConfigurationChanged(newConfig);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            AppLogger.info("getRotation " + display.getRotation() + " (onConfigChanged)");
            lastRotation = display.getRotation();
            // While set, showDescriptor neither compares against nor pushes history, so replaying
            // the top entry does not add a duplicate; showDescriptor clears it at the end.
            configChanging = true;
            if (tabHighlightOverlay != null) {
                tabHighlightOverlay.clearTargets();
                tabWidget.removeOnLayoutChangeListener(layoutChangeListener);
            }
            resetUI(newConfig.orientation);
            // Replays the top entry: with two requests the left one is the first element and the
            // right one the second, otherwise the single request is shown.
            Stack<LinkRequest> stack = navigationHistory.peek().getHistory();
            if (stack.size() > 1) {
                showDescriptor(stack.firstElement().withoutSplashAndTracking(), stack.elementAt(1).withoutSplashAndTracking(), null, null);
            } else {
                showDescriptor(stack.peek().withoutSplashAndTracking(), null, null, null);
            }
            showBannerFromIntent(null, null, null);
            enableTabLayoutListener();
        } else {
            super.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Throws away both fragments and inflates the layout for the orientation, then rebuilds
     * banners, tabs, toolbars and the drawer. Screens over 6.5 inches diagonal get the dual layout
     * in landscape: a 10-inch tablet in landscape is dual, in portrait or a 6-inch phone in
     * landscape it is single.
     */
    private void resetUI(int orientation) {

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            AppLogger.info(getClass(), "resetUI portrait");
        } else if ((orientation == Configuration.ORIENTATION_LANDSCAPE)) {

            AppLogger.info(getClass(), "resetUI landscape");
        }
        int requestedOrientation = getRequestedOrientation();
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            AppLogger.info(getClass(), "requested orientation portrait (resetUI)");
        } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
            AppLogger.info(getClass(), "requested orientation full user (resetUI)");
        }

        FragmentTransaction trans = fragmentManager.beginTransaction();

        float diagonal = DisplayUtils.getScreenDiagonalInches();

        if (leftFragment != null) {
            trans.remove(leftFragment);
            leftFragment = null;
        }
        if (rightFragment != null) {
            trans.remove(rightFragment);
            rightFragment = null;
        }

        // The removal is committed before setContentView so the old containers lose their
        // fragments first.
        trans.commit();
        if (diagonal > 6.5f && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {

            setContentView(R.layout.master_detail_dual);
            dualPaneActive = true;
            AppLogger.info("using master_detail_dual");


        } else {
            setContentView(R.layout.tabs_activity);
            AppLogger.info("using tabs activity");
            dualPaneActive = false;

        }

        topBanner = (BannerView) findViewById(R.id.top_banner);

        String bannerId = SymeVexCFApp.getInstance().getStringPrefs("kioskTopBannerId");
        String destination = SymeVexCFApp.getInstance().getStringPrefs("kioskTopBannerDestination");


        if (!TextUtils.isEmpty(bannerId)) {
            try {

                AnalyticsTracker.getInstance().trackBannerView(bannerId, null);
            } catch (Exception e) {
                AppLogger.error(e);
            }
            AppSession.BannerSpec spec = new AppSession.BannerSpec(bannerId, destination, null);
            List<Integer> shown = new ArrayList<>();
            // shown receives the positions in spec.ids of the images that have files, so the click
            // handler maps the visible index back to the right id and destination.
            File[] files = AppSession.getInstance().getBannerFiles(spec.ids, shown);
            topBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentImage = shown.get(topBanner.getCurrentIndex());

                    try {
                        AnalyticsTracker.getInstance().trackBannerClick(spec.ids[currentImage], spec.tag);
                    } catch (Exception e) {
                        AppLogger.error(e);
                    }
                    openTarget(spec.ids[currentImage], spec.destinations != null ? spec.destinations[currentImage] : null);
                }
            });
            // The top banner becomes visible only when at least the images were accepted by
            // setImages.
            if (topBanner.setImages(files, 0)) {
                topBanner.setVisibility(View.VISIBLE);
            }
        }
        rightBanner = (BannerView) findViewById(R.id.image_banner_right);
        AppSession.getInstance().bindBanner(rightBanner, this);

        LinearLayout tabcontainer = findViewById(R.id.tab_container);
        if (tabcontainer != null) {

            LayoutTransition transition = tabcontainer.getLayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
        }
        initTabs();
        // The banner given with the start intent is shown after the tabs exist.
        showBannerFromIntent(getIntent().getStringExtra("bannerId"), getIntent().getStringExtra("bannerDestination"), null);
        tabHost.setCurrentTab(tabTags.size() - 1);

        leftToolbar = findViewById(R.id.left_toolbar);
        rightToolbar = findViewById(R.id.right_toolbar);


        FontUtils.applyToolbarFont(leftToolbar);
        FontUtils.applyToolbarFont(rightToolbar);
        filterContainer = findViewById(R.id.left_toolbar_filter_container);
        View icon = findViewById(R.id.left_toolbar_filter_icon);
        if (icon != null) {

            // The filter icon forwards to the listener a fragment set through setFabClickListener.
            icon.setOnClickListener(v -> dispatchFilterClick(v));
        }
        filterBadge = findViewById(R.id.left_toolbar_filter_badge);

        leftTitleContainer = findViewById(R.id.left_title_container);
        ImageView leftIcon = findViewById(R.id.left_toolicon);

        if (leftIcon != null) {
            leftIcon.setClickable(true);

            leftIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The toolbar icon returns to the home screen.
                    openUri(getHomeUri());

                }
            });
        }
        // With the side menu enabled, the drawer replaces the toolbar icon.
        if (SymeVexCFApp.getInstance().isSideMenuEnabled()) {
            setupDrawer();
        }
    }

    @Override
    public void setSubtitle(String text) {

        // The badge hides for an empty text; a null text is not handled.
        if (filterBadge != null) {

            filterBadge.setText(text);
            filterBadge.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }


    }

    public boolean isFullscreenMode() {
        return fullscreen;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // Fullscreen hides the tab bar and title, allows any orientation and sets fullscreen
        // window flags; leaving it recomputes orientation and tab bar through updateOrientation.
        if (fullscreen) {
            tabWidget.setVisibility(View.GONE);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            AppLogger.info(getClass(), "set orientation full user (fullscreen)");
            leftTitleContainer.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(3332);
        } else {
            updateOrientation();
            leftTitleContainer.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

    }

    /**
     * User activity drops the ad countdown entirely, so the next expiry of the main timer creates
     * a new one, and restarts the main countdown; nothing happens before the kiosk timer exists.
     */
    private void resetKioskTimer() {
        if (kioskTimer != null) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer = null;
            }
            kioskTimer.cancel();
            kioskTimer.start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (redirectIfNotReady(intent, false)) {
            AppLogger.info("onNewIntent callingStartActivity");
            return;
        }
        long version = ContentSyncManager.getStoredVersion(CacheTarget.WEB);

        AppLogger.info("onNewIntent handleStartIntent " + version);

        // A changed content version clears the history, so handleStartIntent opens the home screen
        // when the intent does not open something else.
        if (version != lastVersion) {
            AppLogger.error("version mismatch: " + version + " != " + lastVersion);
            lastVersion = version;
            navigationHistory.clear();
        }

        handleStartIntent(intent, false);

    }

    /**
     * Restarts the app through StartActivity, passing on the intent's data URI, and finishes this
     * activity.
     */
    protected void restartStartActivity(Intent intent) {

        Intent startIntent = new Intent(SymeVexCFApp.getInstance().getApplicationContext(), StartActivity.class);
        if (intent != null)
            startIntent.setData(intent.getData());

        startActivity(startIntent);
        finish();
        AppLogger.info("calling start activity");
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Fragment states are saved into the top entry first, then the whole stack is stored for
        // initializeUi to restore.
        if (navigationHistory != null) {
            saveCurrentTabUris();
            NavigationState[] history = new NavigationState[navigationHistory.size()];
            history = navigationHistory.toArray(history);
            outState.putParcelableArray("egcf-history", history);
        }
    }


    @Override
    protected void onAdDismissed() {
        if (leftFragment != null && leftFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) leftFragment).onAdDismissed();
        }
        if (rightFragment != null && rightFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) rightFragment).onAdDismissed();
        }
    }

    @Override
    protected void onAdShown() {
        if (leftFragment != null && leftFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) leftFragment).onAdShown();
        }
        if (rightFragment != null && rightFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) rightFragment).onAdShown();
        }
    }


    /**
     * Shows a left and optional right request. It returns early when the history top already shows
     * the same URIs, builds fragments with FragmentRouter, places them for the current layout,
     * saves outgoing fragment state into the history, picks the current tab and pushes a new
     * history entry.
     */
    public void showDescriptor(LinkRequest left, LinkRequest right, NavigationState state, TileItem.TileType currentType) {

        // Any navigation closes an open side menu.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {

            drawerLayout.closeDrawer(GravityCompat.START);
        }
        Uri uri = left != null ? left.getUri() : null;
        Uri uri2 = right != null ? right.getUri() : null;
        AppLogger.info("setViewForDescriptor: " + (uri != null ? uri : "-") + ", " + (uri2 != null ? uri2 : "-"));
        backPressedOnce = false;
        Stack<LinkRequest> history = null;

        // Back navigation passes the entry that was just left; otherwise the top of the history is
        // compared, except during a configuration change.
        if (state != null) {
            history = state.getHistory();
        } else if (!navigationHistory.isEmpty() && !configChanging) {
            history = navigationHistory.peek().getHistory();
        }
        LinkRequest historyLeft = null;
        LinkRequest historyRight = null;
        if (history != null) {
            // One request means a left-only entry; with two, the top is the right request and the
            // one below it the left.
            if (history.size() == 1) {
                historyLeft = history.peek();
            } else {

                historyRight = history.peek();
                historyLeft = history.elementAt(history.size() - 2);
            }
            // Nothing is rebuilt when both panes would show the URIs they already show and
            // fragments exist.
            if (uri.equals(historyLeft.getUri()) && ((uri2 == null && historyRight == null) || (uri2 != null && historyRight != null && uri2.equals(historyRight.getUri()))) && !fragmentManager.getFragments().isEmpty()) {
                return;
            }
        }
        Fragment leftFragment = null;
        if (SymeVexCFApp.getInstance().uriHostHall.equals(left.getUri().getHost())) {
            // A hall plan already on the left that handles the same URI is reloaded in place
            // instead of being replaced.
            if (this.leftFragment != null && this.leftFragment.getClass().equals(HallPlanFragment.class) && (
                    ((HallPlanFragment) this.leftFragment).isCurrentUri(left.getUri()))) {
                ((HallPlanFragment) this.leftFragment).reloadFromUri(left.getUri());
                leftFragment = this.leftFragment;

            }

        }
        if (leftFragment == null) {

            leftFragment = FragmentRouter.createListFragmentFor(left);
        }
        Fragment rightFragment;
        // Without a right URI, the left request is tried as a detail; when it has one, it becomes
        // the right request and the left URI is cleared if no list fragment exists for it.
        if (uri2 != null) {
            rightFragment = FragmentRouter.createDetailFragmentFor(right);
        } else {
            rightFragment = FragmentRouter.createDetailFragmentFor(left);
            if (rightFragment != null) {
                right = left;
                uri2 = uri;
                if (leftFragment == null) {
                    uri = null;
                }
            }

        }

        // With no fragment for either request, a non-app URI is handed to an app that can open it;
        // otherwise nothing is shown.
        if (leftFragment == null && rightFragment == null) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (!UriUtils.isAppScheme(uri.getScheme()) && viewIntent.resolveActivity(getPackageManager()) != null) {
                AppLogger.info("starting intent for uri: " + uri);
                startActivity(viewIntent);
            } else {
                AppLogger.error("undefined state");

            }
            return;
        }
        if (!dualPaneActive) {
            // In the single layout a detail fragment takes the left container instead of the list.
            if (rightFragment != null) {
                leftFragment = rightFragment;
            }
        } else {
            if (rightFragment == null) {
                // The dual layout always fills the right pane, using an ImageFragment placeholder
                // when there is no detail.
                rightFragment = new ImageFragment();

            }
            boolean rightEqual = UriUtils.sameUri(uri2, historyRight != null ? historyRight.getUri() : null);
            // The right fragment is replaced only when its URI changed or the placeholder is
            // involved.
            if (!rightEqual || rightFragment instanceof ImageFragment) {

                FragmentTransaction trans = fragmentManager.beginTransaction();

                if (this.rightFragment != null) {
                    if (historyRight != null) {
                        // The outgoing right fragment's state and title are saved into the history
                        // request it came from, so back restores it.
                        historyRight.saveFragmentState(this.rightFragment);
                        if (rightToolbar.getTitle() != null) {
                            historyRight.setLabel(rightToolbar.getTitle().toString());
                        }
                    }

                    trans.remove(this.rightFragment).add(R.id.right_layout,
                            rightFragment);
                    AppLogger.info("add right fragment with remove: " + rightFragment.getClass());
                } else {
                    trans.add(R.id.right_layout, rightFragment);
                    AppLogger.info("add right fragment: " + rightFragment.getClass());
                }
                if (right != null) {
                    if (!TextUtils.isEmpty(right.getLabel())) {

                        rightToolbar.setTitle(right.getLabel());
                    }
                } else {

                    rightToolbar.setTitle(null);
                }
                this.rightFragment = rightFragment;
                trans.commit();
                setToolbarMenu(rightToolbar, this.rightFragment, rightMenuListener);

            }
            // In the dual layout an empty left pane gets the home list.
            if (this.leftFragment == null && leftFragment == null) {
                uri = getHomeUri();
                leftFragment = FragmentRouter.createListFragmentFor(new LinkRequest(uri, null));
            }


        }

        // After a rotation into the dual layout with no list built, the list is rebuilt from the
        // bottom request of the top history entry.
        if (configChanging && dualPaneActive && leftFragment == null && !navigationHistory.isEmpty()) {
            leftFragment = FragmentRouter.createListFragmentFor(navigationHistory.peek().getHistory().firstElement());
        }
        // The left fragment is replaced when it is a new instance and its URI differs, and in the
        // single layout on every new instance.
        if (leftFragment != null && !leftFragment.equals(this.leftFragment)
                && (!UriUtils.sameUri(uri, historyLeft != null ? historyLeft.getUri() : null) || !dualPaneActive)) {

            FragmentTransaction trans = fragmentManager.beginTransaction();
            if (this.leftFragment != null) {


                // In the single layout the outgoing fragment showed the entry's top request, so
                // its state is saved there.
                if (!dualPaneActive && historyRight != null) {
                    historyLeft = historyRight;
                }
                if (historyLeft != null) {
                    historyLeft.saveFragmentState(this.leftFragment);
                    if (leftToolbar.getTitle() != null) {
                        historyLeft.setLabel(leftToolbar.getTitle().toString());
                    }
                }

                trans.remove(this.leftFragment).add(R.id.left_layout, leftFragment);
                AppLogger.info("add left fragment with remove: " + leftFragment.getClass());
            } else {
                trans.add(R.id.left_layout, leftFragment);
                AppLogger.info("add left fragment: " + leftFragment.getClass());
            }
            // Leaving the intro clears the history and marks the intro done, so back cannot return
            // to it.
            if ((this.leftFragment instanceof IntroWebFragment) && AppSettings.shouldShowIntro() && !AppSettings.isIntroDone()) {
                navigationHistory.removeAllElements();
                AppSettings.markIntroDone();
                if (drawerToggle != null) {

                    drawerToggle.setDrawerIndicatorEnabled(true);
                }
            }

            this.leftFragment = leftFragment;

            trans.commit();
            setToolbarMenu(leftToolbar, this.leftFragment, leftMenuListener);

        }
        // The tab and history need a left URI; when none was shown, the home URI or the bottom
        // request of the top entry is used.
        if (uri == null || leftFragment == null) {
            if (navigationHistory.isEmpty()) {
                uri = getHomeUri();
            } else {

                uri = navigationHistory.peek().getHistory().firstElement().getUri();
            }

        }

        // Tab order: the given tab, then the tab of the left URI, then of the right URI, then the
        // top entry's tab, then the start controller, then the catalog.
        if (currentType != null) {
            currentTab = currentType;
        } else {
            currentTab = tabForUri(uri);
            if (currentTab == null) {
                currentTab = tabForUri(uri2);
            }
            if (currentTab == null || !hasTab(currentTab)) {

                if (navigationHistory.size() > 0) {
                    currentTab = navigationHistory.peek().getMode();
                } else {
                    try {
                        String tabName = getStartController();
                        currentTab = tabControllerMap.get(parseTabType(tabName)).getType();
                    } catch (Exception e) {
                        AppLogger.error(e);
                        currentTab = TileItem.TileType.CATALOG;
                    }
                    if (currentTab == null || !hasTab(currentTab)) {
                        currentTab = TileItem.TileType.CATALOG;
                    }
                }
            }

        }
        highlightTab(currentTab);

        if (!configChanging) {

            Stack<LinkRequest> statePair = new Stack<LinkRequest>();

            // Callback URIs on either side replace the current top instead of adding a screen: the
            // top is popped and nothing is pushed.
            if (((uri.getQueryParameter("callback") != null) && UriUtils.isAppScheme(uri.getScheme()))
                    || ((uri2 != null) && (uri2.getQueryParameter("callback") != null) && UriUtils.isAppScheme(uri2.getScheme()))) {
                navigationHistory.pop();
            } else {
                statePair.push(new LinkRequest(uri, null));
                if (uri2 != null) {
                    statePair.push(new LinkRequest(uri2, null));
                }

                // A new entry is pushed only when it differs from the top.
                if (navigationHistory.isEmpty() || !statePair.equals(navigationHistory.peek().getHistory())) {
                    // A web or matchmaking detail with a "url" parameter, opened when the history
                    // has more than one entry, pops the top instead of pushing, except for profile
                    // editing.
                    if ((navigationHistory.size() > 1) && ((rightFragment instanceof WebFragment) || (rightFragment instanceof MatchmakingFragment)) &&
                            (uri2 != null) && (uri2.getQueryParameter("url") != null)) {
                        if (!(rightFragment instanceof ProfileEditFragment)) {
                            navigationHistory.pop();
                        }
                    } else {
                        NavigationState pair = new NavigationState(currentTab, statePair);


                        // At 30 entries the oldest is dropped before the new one is pushed,
                        // keeping the stack at the limit.
                        if (navigationHistory.size() == maxHistorySize) {
                            navigationHistory.removeElementAt(0);
                        }
                        navigationHistory.push(pair);

                    }
                }
            }
        }
        // Layout, orientation and window flags are recomputed for every new screen, and the
        // rotation and result flags are reset.
        updateRightPaneLayout(uri, uri2);
        updateOrientation();
        updateSystemUi();
        configChanging = false;
        resultPending = false;
    }

    private void updateSystemUi() {

        // Capture, call and kiosk screens run fullscreen, as do the hall plan and calendar while
        // the tab bar is hidden.
        if (leftFragment instanceof CaptureFragment || leftFragment instanceof WebCallFragment || ((leftFragment instanceof HallPlanFragment || leftFragment instanceof BaseCalendarFragment) && tabWidget.getVisibility() == View.GONE) || AppSettings.isKioskTimeoutSet()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(3332);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    private boolean configChanging;

    /**
     * Returns true while the app config is not loaded. Resume calls and VIEW intents restart the
     * start activity then; other intents only log and wait for a later intent.
     */
    protected boolean redirectIfNotReady(Intent intent, boolean fromResume) {
        boolean result = !SymeVexCFApp.getInstance().isConfigLoaded();
        if (result) {
            if (!fromResume && ((intent == null) || (intent.getAction() == null) || (!intent.getAction().equals("android.intent.action.VIEW")))) {
                AppLogger.info("wait onNewIntent");
            } else {
                restartStartActivity(intent);
            }
        }
        return result;
    }

    protected void maybeRequestReview() {


        long reviewTime = AppSettings.getReviewTime();
        // A review is asked for only when a review time is configured, none was shown and no crash
        // was recorded.
        if (reviewTime > 0 && !AppSettings.isReviewShown() && !AppSettings.isCrashOccurred()) {

            long delta = AppSettings.getUsageTime();
            // Usage time is stored in seconds by onStop and compared directly with the configured
            // review time.
            if (delta >= reviewTime) {
                requestReview();
            }
        }
    }

    protected void requestReview() {
        // Requests review info first; the flow is launched from onReviewTaskComplete only when
        // that request succeeds.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> requestReviewFlow = manager.requestReviewFlow();
        requestReviewFlow.addOnCompleteListener(task -> onReviewTaskComplete(manager, task)).addOnFailureListener(e -> onRequestReviewError(e));


    }

    private void onReviewTaskComplete(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            AppLogger.info("review request successful");
            ReviewInfo reviewInfo = task.getResult();
            // The flow's completion marks the review as shown through onReviewDone.
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(flowTask -> onReviewDone(flowTask)).addOnFailureListener(e -> onReviewError(e));
        } else {
            AppLogger.info("requestTask failed");
        }
    }

    private static void onRequestReviewError(Exception e) {
        AppLogger.info("requestReviewFlow failed");
    }


    public boolean isDualPane() {
        return dualPaneActive;
    }

    @Override
    public boolean isStandalone() {
        // Fragments see a standalone screen whenever the single layout is in use.
        return !dualPaneActive;
    }

    @Override
    public boolean hasSideMenu() {
        return drawerLayout != null;
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        if (leftToolbar != null) {
            leftToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The web video call page hung up: leave the call screen.
     */
    @Override
    public void hangUp() {
        if (leftFragment instanceof WebCallFragment) {
            navigateBack();
        }
    }

    /**
     * The feedback form was sent: close it.
     */
    @Override
    public void onFeedbackUploaded() {
        navigateBack();
    }

    @Override
    public ListAdapter getAdapter() {
        return listAdapter;
    }

    @Override
    public int getScrollPosition() {
        return listPosition;
    }

    @Override
    public void setFabClickListener(View.OnClickListener listener) {
        // The listener is called by dispatchFilterClick when the toolbar filter icon is tapped.
        this.filterClickListener = listener;
    }

    @Override
    public Context getContext() {
        return this;
    }

    public boolean isOverlayShowing() {
        return overlayShowing;
    }

    @Override
    public void setFragmentTitle(Fragment fragment, String title) {
        // Visibility is recomputed first, since the title is set only on a toolbar that is visible
        // and belongs to the calling fragment's pane.
        updateToolbarVisibility();
        if (leftToolbar != null && leftTitleContainer.getVisibility() == View.VISIBLE && fragment.equals(leftFragment)) {
            AppLogger.info("setActionBarTitle left " + title);
            leftToolbar.setTitle(title);
        }
        if (rightToolbar != null && rightToolbar.getVisibility() == View.VISIBLE && fragment.equals(rightFragment)) {
            AppLogger.info("setActionBarTitle right " + title);
            rightToolbar.setTitle(title);
        }
    }

    @Override
    public boolean navigateBack() {
        // With more than one entry, the top is popped and restorePreviousHistory pops and shows
        // the one below, which showDescriptor pushes again: [A, B, C] ends as [A, B].
        if (navigationHistory.size() > 1) {
            AppLogger.info("back");
            NavigationState state = navigationHistory.pop();
            clearPending();
            restorePreviousHistory(state);
        } else if (navigationHistory.size() == 1 && leftFragment instanceof WebCallFragment) {
            navigationHistory.pop();
            openUri(getHomeUri());
        } else if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.quit_message), Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void showList(Uri uri, ListAdapter adapter, int position) {
        // A list opened from a list that was itself opened through showList replaces it in the
        // history: [A, L1] then L2 gives [A, L1, L2] and then [A, L2].
        boolean hadAdapter = this.listAdapter != null;
        this.listAdapter = adapter;
        this.listPosition = position;
        openUris(uri, null);
        if (hadAdapter) {
            swapHistoryTop();
        }
    }

    @Override
    public void requestShow(BaseWebFragment requester, int id, Bundle args) {
        if (dialogRequester != null) {
            // A previous request is cleared first, which dismisses its dialog.
            removeRequest(dialogRequester);
        }
        dialogRequester = requester;
        AppLogger.info("showCustomDialog " + id);
        showDialog(id, args);
    }

    public void openUris(Uri uri, Uri uri2) {
        // The right request is always created, holding a null URI when uri2 is null.
        showDescriptor(new LinkRequest(uri, null), new LinkRequest(uri2, null), null, null);
    }

    /**
     * Builds one tab per configured controller. Each tab gets a share of the screen width in
     * natural rotation, or of the height otherwise, held between 60 and 100 dp: 1080 pixels at
     * density 3 with 5 tabs gives 216 pixels, inside the 180 to 300 range.
     */
    private void initTabs() {
        AppLogger.info("initTabs");

        tabHost = findViewById(R.id.tabhost);
        tabHost.setup();

        tabTags = new ArrayList<>();
        tabWidget = findViewById(android.R.id.tabs);
        tabWidget.setDividerDrawable(null);

        int width = SymeVexCFApp.getInstance().getDisplayMetrics().widthPixels;
        int height = SymeVexCFApp.getInstance().getDisplayMetrics().heightPixels;

        List<TileItem> controllers = readTabControllers();
        for (Iterator<TileItem> iterator = controllers.iterator(); iterator.hasNext(); ) {
            TileItem item = iterator.next();
            // The QR scanner tab is dropped before counting, so it takes no width and leaves no
            // gap in the indices.
            if (item.getType() == TileItem.TileType.QRSCANNER && !qrScannerAvailable) {
                iterator.remove();
            }

        }

        tabCount = controllers.size();

        // The map is cleared rather than replaced, so the same instance survives a rebuild.
        if (tabControllerMap == null) {
            tabControllerMap = new HashMap<>(tabCount);

        }
        tabControllerMap.clear();

        float minWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60,
                SymeVexCFApp.getInstance().getDisplayMetrics());
        float maxWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100,
                SymeVexCFApp.getInstance().getDisplayMetrics());
        float targetWidth;
        if (lastRotation == Surface.ROTATION_0 || lastRotation == Surface.ROTATION_180) {
            float dest = width * 1.0f / (tabCount);
            targetWidth = Math.min(Math.max(dest, minWidth), maxWidth);

        } else {
            float dest = height * 1.0f / (tabCount);
            targetWidth = Math.min(Math.max(dest, minWidth), maxWidth);

        }

        for (int i = 0; i < controllers.size(); i++) {
            TileItem tabItem = controllers.get(i);

            // The index is the tab's position in the tab widget; badges and the tour overlay use
            // it to find the tab view.
            tabItem.setIndex(i);
            addTab(tabItem, targetWidth, 0, TileItem.getIconRes(tabItem.getType()));

            showTabHighlight(tabItem.getType());
            tabHost.getTabWidget()
                    .getChildAt(tabHost.getTabWidget().getTabCount() - 1)
                    .setOnClickListener(this);

        }

    }

    /**
     * Connects the drawer to the left toolbar, hides the home icon it replaces and loads
     * "menu.html" in an ExtendedScreenFragment inside the drawer.
     */
    public void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, leftToolbar,
                R.string.details_desc, R.string.details_desc);

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        findViewById(R.id.left_toolicon).setVisibility(View.GONE);

        Fragment fragment = new ExtendedScreenFragment();
        Bundle args = new Bundle();
        args.putString("uri", "menu.html");
        fragment.setArguments(args);
        FragmentTransaction trns = fragmentManager.beginTransaction();
        trns.add(R.id.left_drawer, fragment);
        trns.commit();

    }


    public void showBadgeAt(final int index, final int messageCount) {
        // Indices past the last tab are ignored; the update is posted to the UI thread so
        // listeners may call from any thread.
        if (tabHost != null && (tabHost.getTabWidget().getChildCount() > index)) {
            runOnUiThread(() -> updateTabBadge(index, messageCount));
        }
    }

    private void updateTabBadge(int index, int messageCount) {
        View v = tabHost.getTabWidget().getChildAt(index);
        TextView badge = v.findViewById(R.id.tab_indicator_badge);
        if (badge != null) {
            // Counts of zero or less hide the badge.
            if (messageCount > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(Integer.toString(messageCount));
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the current tab's icon with the tab bar colour and every other icon white, and selects
     * the current tab in the TabHost; a missing tab is only logged.
     */
    private void highlightTab(TileItem.TileType currentTab) {
        if ((currentTab != null) && !TextUtils.isEmpty(currentTab.toString()) && hasTab(currentTab)) {
            for (int i = 0; i < tabWidget.getTabCount(); i++) {
                View view = tabWidget.getChildAt(i);
                ImageView button = view.findViewById(R.id.tab_indicator_icon);
                TextView titleView = view.findViewById(R.id.tab_indicator_text);
                Drawable drawable = null;
                if (button != null) {
                    drawable = button.getDrawable();
                }
                if (drawable != null) {
                    // Tabs are matched by their tag, the tab type name, ignoring case.
                    if ((view.getTag().toString()).equalsIgnoreCase(currentTab.toString())) {

                        drawable.setColorFilter(null);
                        drawable.setColorFilter(getResources().getColor(R.color.tabbar_color), PorterDuff.Mode.SRC_IN);
                        tabHost.setCurrentTab(i);

                    } else {
                        drawable.setColorFilter(null);
                        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }
                    drawable.invalidateSelf();
                }
            }
        } else {
            try {

                AppLogger.info("invalid tab: " + currentTab);
            } catch (Exception ignore) {

            }
        }
    }


    private void addTab(TileItem rssTabItem, float width, float height, int icon) {
        TileItem.TileType tag = rssTabItem.getType();
        // The first tile of a type wins in the map; a duplicate type still gets its own tab.
        if (!tabControllerMap.containsKey(tag)) {
            tabControllerMap.put(tag, rssTabItem);
        }
        TabHost.TabSpec spec = createTabSpec(tag, rssTabItem.getTitle(), icon, width, height);
        tabTags.add(tag.toString());
        tabHost.addTab(spec);
    }


    /**
     * Opens a tab's start URI, or the hall-plan URI from resolveMapUri, passing the type so the
     * tab is set directly; tabTag must have a tile in the map.
     */
    private void selectTab(TileItem.TileType tabTag) {
        Uri tabUri = resolveMapUri(tabTag);
        showDescriptor(new LinkRequest(tabUri == null ? tabControllerMap.get(tabTag).getUri() : tabUri, null), null, null, tabTag);

        tabHost.setCurrentTabByTag(tabTag.toString());
        updateToolbarVisibility();
    }

    public boolean hasTab(TileItem.TileType type) {
        return tabControllerMap.containsKey(type);
    }

    public void updateTabBadgeFor(TileItem.TileType tag, int count) {
        TileItem item = tabControllerMap.get(tag);
        if (item != null) {

            showBadgeAt(item.getIndex(), count);

        }
    }

    @Override
    public void onClick(View view) {

        // The view's tag is the tab type set in createTabSpec.
        selectTab((TileItem.TileType) view.getTag());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the on-screen fragments' state and titles into the top history entry. In the single
     * layout with two requests the left fragment is showing the top request, so its state is saved
     * there.
     */
    private void saveCurrentTabUris() {

        if (!navigationHistory.isEmpty()) {

            Stack<LinkRequest> pair = navigationHistory.peek().getHistory();
            LinkRequest linkLeft;
            LinkRequest linkRight = null;
            if (pair.size() == 2) {
                if (!isDualPane()) {
                    linkLeft = pair.peek();
                } else {
                    linkRight = pair.peek();
                    linkLeft = pair.elementAt(pair.size() - 2);
                }
            } else {

                linkLeft = pair.peek();
            }
            if (linkLeft != null && leftFragment != null) {

                linkLeft.saveFragmentState(leftFragment);
                if (leftToolbar.getTitle() != null) {
                    linkLeft.setLabel(leftToolbar.getTitle().toString());
                }
            }
            if (linkRight != null && rightFragment != null) {

                linkRight.saveFragmentState(rightFragment);
                if (rightToolbar.getTitle() != null) {
                    linkRight.setLabel(rightToolbar.getTitle().toString());
                }
            }

        }
    }


    /**
     * Pops the entry below the one that was left and shows it again; showDescriptor pushes it
     * back, receives the left entry for comparison and keeps the popped entry's tab.
     */
    private void restorePreviousHistory(NavigationState fromFragment) {
        NavigationState someState = navigationHistory.pop();

        Stack<LinkRequest> pair = someState.getHistory();
        if (pair.size() == 1) {
            showDescriptor(pair.peek().withoutSplashAndTracking(), null, fromFragment, someState.getMode());

        } else {
            showDescriptor(pair.elementAt(pair.size() - 2).withoutSplashAndTracking(), pair.peek().withoutSplashAndTracking(), fromFragment, someState.getMode());
        }
    }
}
