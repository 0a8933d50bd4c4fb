/*
 * Shows the matchmaking person list on top of the generic entity list. createContentView builds
 * the list, search field, filter preview, teaser overlay and endless scrolling into a
 * MatchmakingResultList controller. It either places a ThemeFilterView in an end-side drawer or
 * locks that drawer shut. Filter changes flow from that view to the controller, and the
 * active-filter count is shown as the toolbar subtitle and kept across instance state. Search
 * typing is debounced by 500 ms. onStart and onStop pair the confirm receiver and a layout
 * listener that drives a one-time filter hint overlay.
 */
package app.matchmaking;

import app.ui.components.TourOverlayView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.guide2015.view.FilterPreview;
import de.teldatix.android.eyeguidecf.views.BlurredLayout;
import de.teldatix.android.eyeguidecf.views.IndexableListView;

import app.search.FilterSet;
import app.ui.components.AlignedImageView;
import app.ui.components.ThemeFilterView;
import app.ui.list.EntityListFragment;
import app.search2.MatchmakingResultList;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.api.ExhibitorSync;
import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi.SortOrder;
import app.themefilter.ThemeItem;
import app.ui2.KeyDownListener;
import app.util.WebViewConfig;
import app.web.BaseWebViewClient;
import app.favorites.ui.ViewFinders;

/**
 * Matchmaking main list of persons.
 */
public class PersonListFragment extends EntityListFragment implements KeyDownListener {

    /**
     * Refreshes the list controller when the matchmaking confirm broadcast arrives. It is
     * registered in onStart and unregistered in onStop, so it only fires while the fragment is
     * started. A failing refresh is logged and does not propagate into broadcast delivery.
     */
    class ConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getController().onRefresh();
            } catch(Exception e) {
                AppLogger.error(e);
            }
        }
    }

    /**
     * Every link tapped in the teaser is handed to the app's listener as a Uri; returning true
     * keeps the WebView from loading it itself.
     */
    private class TeaserWebClient extends BaseWebViewClient {

        @Override
        public boolean handleUrl(WebView view, String url) {
            final Uri parsed = Uri.parse(url);
            getListener().openUri(parsed);
            return true;
        }
    }

    /**
     * When true, text changes go straight to the base class instead of through the debounced
     * search.
     */
    protected boolean skipTextWatch = false;
    /**
     * resumed and layoutReady both gate showFilterHint; they are set by onResume and the layout
     * listener and never reset in this class.
     */
    private boolean resumed;
    private boolean layoutReady;
    private ProgressBar loadingIndicator;
    private TourOverlayView hintOverlay;
    private View rootView;
    private BlurredLayout blurredLayout;
    private WebView blurredWebView;
    private ThemeFilterView themeFilterView;
    private DrawerLayout drawerLayout2;
    /**
     * Count of selected theme keys plus checked flag filters. It is saved under "filterBadgeNum"
     * and read back in createContentView.
     */
    private int filterBadgeCount;
    private ConfirmReceiver confirmReceiver = new ConfirmReceiver();
    /**
     * Set when attachFilterListener runs before themeFilterView exists; createContentView then
     * attaches once it creates the view.
     */
    private boolean filterPending = false;
    private Handler mainHandler;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable = () -> submitSearch();
    private FloatingActionButton fab;

    /**
     * A teaser applies only to users who are logged out or unconfirmed, and only when a path for
     * it is returned; the file's existence is not checked here.
     */
    private static boolean hasTeaser() {
        final String teaserPath = StorageManager.INSTANCE.getWebPath("matchmaking_teaser.html");
        return (ApiBase.isNotLoggedIn() || !ApiBase.isUserConfirmed()) && !TextUtils.isEmpty(teaserPath);
    }

    private void showTeaser() {
        // refresh teaser
        if (hasTeaser()) {
            final String localPath = StorageManager.INSTANCE.getWebPath("matchmaking_teaser.html");
            blurredLayout.setVisibility(View.VISIBLE);
            loadTeaser(localPath);
        }
    }

    private void loadTeaser(String localPath) {
        // The background is transparent so the BlurredLayout content behind the page can show
        // through.
        blurredWebView.setBackgroundColor(Color.TRANSPARENT);
        blurredWebView.loadUrl("file://" + localPath);
        WebViewConfig.applyDefaults(blurredWebView);
        blurredWebView.setWebViewClient(new TeaserWebClient());
    }

    // view layout change listener
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

        // Fires on every layout of the title container: it marks the layout ready, retries the
        // hint, and keeps the overlay's top margin at the container's bottom edge.
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            layoutReady = true;
            showFilterHint();
            if (hintOverlay != null) {
                hintOverlay.setMarginTop(bottom);
            }
        }
    };

    /**
     * The hint shows only while the suffixed "mmFilterDone" preference is false and its HTML page
     * exists in storage.
     */
    private boolean shouldShowFilterHint() {
        // check shared prefs. whether tour was already performed
        final SymeVexCFApp app = SymeVexCFApp.getInstance();
        final boolean done = app.getBooleanSuffixed("mmFilterDone", false);
        if (done) return false;

        // make sure that resource exists
        final StorageManager storageManager = StorageManager.INSTANCE;
        return storageManager.getWebFile("navbarhighlight_matchmaking_filter.html").exists();
    }

    private void toggleDrawer() {

        if (drawerLayout2.isDrawerOpen(GravityCompat.END)) {
            drawerLayout2.closeDrawer(GravityCompat.END);
        } else {
            drawerLayout2.openDrawer(GravityCompat.END);
        }
    }

    /**
     * Show filter hint.
     */
    private void showFilterHint() {

        // The hint proceeds only after both layout and resume have happened and the filter icon
        // has a real window position. The first full pass creates the overlay, aims it at the icon
        // center, attaches it to the activity content and sets "mmFilterDone", so later launches
        // skip it. Later passes with the overlay already attached only redraw it.
        if (hintOverlay != null && hintOverlay.isFinished()) {
            return;
        }

        // wait for layout complete and for resume
        if (!layoutReady || !resumed) {
            return;
        }

        // find view to make navbar highlight for
        final View view = getActivity().findViewById(R.id.left_toolbar_filter_icon);
        int[] locations = new int[2];
        if (view != null) {
            view.getLocationInWindow(locations);
        }

        // A position of (0,0) means the icon is missing or not yet placed. A null view also lands
        // here, so view is known to be non-null below.
        if (locations[0] == 0 && locations[1] == 0) {
            return;
        }

        // lazy init
        if (hintOverlay == null) {
            hintOverlay = new TourOverlayView(getContext());
            hintOverlay.setOnWebPageFinishedListener(new TourOverlayView.PageFinishedListener() {
                @Override
                public void onPageFinished() {
                    // The drawer opens once the hint page has loaded, revealing the filter panel
                    // it points to.
                    drawerLayout2.openDrawer(GravityCompat.END);
                }
            });
        }

        // point the highlight at the center of the filter icon
        hintOverlay.getTargetList().clear();

        hintOverlay.addTarget("navbarhighlight_matchmaking_filter.html", view);
        // An icon at window position (40,100) sized 48×48 gives the point (64,124).
        final int x1 = locations[0] + Math.round(view.getWidth() * 0.5f);
        final int y1 = locations[1] + Math.round(view.getHeight() * 0.5f);
        hintOverlay.getTargetList().get(0).setPoint(new Point(x1, y1));

        // clamp overlay width to the root view width
        if (hintOverlay.getWidth() - rootView.getWidth() > 100) {
            hintOverlay.setWidth(rootView.getWidth());
        }

        // Already attached: it is redrawn with the new target, and adding it again and setting the
        // close listener are skipped.
        if (hintOverlay.getParent() != null) {
            hintOverlay.invalidate();
            return;
        }

        // add view if not already added
        final ViewGroup content = (ViewGroup) getActivity().findViewById(android.R.id.content);
        // Added as the last child so it draws above the rest of the content.
        content.addView(hintOverlay, content.getChildCount());

        // we set filter done, independent as to whether all tour steps were finished
        final SymeVexCFApp app = SymeVexCFApp.getInstance();
        app.putSuffixedBoolean("mmFilterDone", true);

        // remove overlay and close the drawer when the hint is closed
        hintOverlay.setOnCloseListener(new TourOverlayView.CloseListener() {

            @Override
            public void onClose() {
                content.removeView(hintOverlay);
                // The drawer is closed in a posted runnable, after the overlay has been removed.
                mainHandler.post(new Runnable() {
                    public void run() {
                        drawerLayout2.closeDrawer(GravityCompat.END);
                    }
                });
            }
        });
    }

    @Override
    public void onAdd(FilterSet filters) {
        // An active controller filter means there is no drawer filter, so the base class handles
        // the filters. Otherwise the drawer holding the ThemeFilterView is opened instead.
        if (getController().isFilterActive()) {
            super.onAdd(filters);
        } else {
            if (!drawerLayout2.isDrawerOpen(GravityCompat.END)) {
                drawerLayout2.openDrawer(GravityCompat.END);
            }
        }
    }

    @Override
    public void onNavigationFinished() {
        super.onNavigationFinished();

        // The listener is cleared while the controller's params are pushed into the view, so no
        // change callback reaches the controller during the update. attachFilterListener then
        // installs a fresh one.
        if (themeFilterView != null) {
            themeFilterView.setFilterChangedListener(null);
            themeFilterView.setThemeFilter(getController().getParams());
        }

        attachFilterListener();
    }

    protected void attachFilterListener() {
        // An existing listener is kept, so repeated calls never stack listeners.
        if (themeFilterView != null) {
            if (themeFilterView.getFilterChangedListener() == null) {
                themeFilterView.setFilterChangedListener(new ThemeFilterView.FilterChangedListener() {

                    @Override
                    public void onFilterChanged(FilterSet filters, boolean justSuitablePostersSelected) {
                        ((MatchmakingResultList)getController())
                                .setOnlySuitable(justSuitablePostersSelected);
                        PersonListFragment.this.onFilterResult(filters);

                        // For example, 2 theme keys plus 1 checked flag filter give 3, which is
                        // shown as subtitle "3"; a count of 0 clears the subtitle.
                        int filtercount = filters.getThemeKeys().size();
                        for (ThemeItem theme : filters.getFlagFilters()) {
                            if (theme.isChecked2()) filtercount++;
                        }

                        filterBadgeCount = filtercount;
                        if (filtercount > 0) {
                            listener.setSubtitle("" + filtercount);
                        } else {
                            listener.setSubtitle("");
                        }
                    }

                    @Override
                    public void onSortModeChanged(SortOrder sortOrder) {
                        ((MatchmakingResultList)getController()).setSortOrder(sortOrder);
                    }

                });
            }
            filterPending = false;
        } else {
            filterPending = true; // save for later setup, see createContentView
        }
    }

    @Override
    public void buildMenu(Menu menu) {
        // The base menu is only built when no matchmaking filter themes are configured; otherwise
        // the drawer is toggled through the fab listener set in createContentView.
        if (AppSettings.isMatchmakingFilterThemesEmpty()) {
            super.buildMenu(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (shouldShowFilterHint()) {
            showFilterHint();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Assumes the controller is a MatchmakingResultList. The sort order is persisted in
        // AppSettings, while the badge count goes into the bundle.
        AppSettings.setMatchmakingSortOption(((MatchmakingResultList)getController()).getMatchSortOrder());
        outState.putInt("filterBadgeNum", filterBadgeCount);
    }

    @Override
    public void onStart() {
        // The receiver is registered before super.onStart. The layout listener is only added when
        // no teaser covers the list and the hint is still due.
        registerConfirmReceiver();
        super.onStart();
        showTeaser();
        if (!hasTeaser() && shouldShowFilterHint()) {
            final View view = getActivity().findViewById(R.id.left_title_container);
            if (view != null) {
                view.addOnLayoutChangeListener(layoutListener);
            }
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart: unregisters the receiver and removes the layout listener.
        unregisterConfirmReceiver();
        super.onStop();
        final View view = getActivity().findViewById(R.id.left_title_container);
        if (view != null) {
            // Removing a listener that was never added is a no-op, so this runs whether or not
            // onStart added it.
            view.removeOnLayoutChangeListener(layoutListener);
        }
    }

    // hook for subclasses, called on fab click
    protected void onFilterDismissed() {
    }

    protected void onFabClick() {
        if (fab != null) {
            fab.show();
        }
    }

    public void showLoading() {
        // postInvalidate queues a redraw and may be called from any thread.
        loadingIndicator.setVisibility(View.VISIBLE);
        rootView.requestLayout();
        rootView.postInvalidate();
    }

    public void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void submitSearch() {
        final String text = getSearchField().getText().toString().trim();

        // With a minimum length of 3, "ab" is ignored. An empty trimmed text still reaches the
        // controller only when the minimum allows it and the controller has a search hint.
        if (text.length() < getMinSearchLength()) {
            return;
        }

        if (!TextUtils.isEmpty(text) ||
            !TextUtils.isEmpty(getController().getSearchHint())) {
            getController().setSearchText(text);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

        if (skipTextWatch) {
            super.afterTextChanged(editable);
        } else {
            // Each change cancels the pending search and schedules a new one, so only the last
            // change within 500 ms triggers submitSearch.
            searchHandler.removeCallbacks(searchRunnable);
            if (!ignoreTextChange){
                searchHandler.postDelayed(searchRunnable, 500);
            } else {
                // ignoreTextChange, set in createContentView, swallows exactly one change and then
                // clears itself.
                ignoreTextChange = false;
            }
        }


    }


    @Override
    public void onFilterResult(FilterSet filters) {
        if (themeFilterView != null) {
            // The drawer's selections are reset before the base class applies the result, and the
            // preview strip is hidden afterwards.
            themeFilterView.resetFilters();
        }
        super.onFilterResult(filters);

        filterPreview.setVisibility(View.GONE);
    }

    @Override
    protected void setFilterVisible(boolean visible) {
        // The preview shows only when there is no drawer filter view.
        filterPreview.setVisibility(themeFilterView==null && visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the hint tour is unfinished, Back advances it and is consumed; otherwise false
            // lets normal handling run.
            if (hintOverlay != null && !hintOverlay.isFinished()){
                hintOverlay.advance();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (themeFilterView != null) {
            // Clearing the listener stops the filter view from calling into this fragment after
            // its views are gone.
            themeFilterView.setFilterChangedListener(null);
        }
    }

    private void registerConfirmReceiver() {
        try {
            final IntentFilter filter = new IntentFilter();
            // Only this action string reaches ConfirmReceiver; a failed registration is printed
            // and otherwise ignored.
            filter.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            getContext().registerReceiver(confirmReceiver, filter);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void unregisterConfirmReceiver() {
        getContext().unregisterReceiver(confirmReceiver);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // place fragment in list fragment layout
        rootView = inflater.inflate(R.layout.fragment_mm_person_list, container, false);
        // Background, list, empty view and preview all live inside this container.
        final ViewGroup view = rootView.findViewById(R.id.entity_list_container);

        if (!TextUtils.isEmpty("listenbackground.png")) {
            backgroundImage = new AlignedImageView(getActivity(), "listenbackground.png");
            backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (view != null) {
                view.addView(backgroundImage, 0);
            }
        }

        // set empty view provided by sub-fragment
        addEmptyView(inflater, (RelativeLayout)rootView.findViewById(R.id.entity_list_container));

        listView = (IndexableListView)rootView.findViewById(R.id.fragment_entity_list_listview);
        getListView().setOnItemClickListener(this);
        searchField = ViewFinders.findEditTextWithWatcher(rootView, R.id.fragment_entity_list_text_filter, this);
        getSearchField().setOnEditorActionListener(this);

        filterPreview = (FilterPreview)rootView.findViewById(R.id.fragment_entity_list_filter_preview);
        filterPreview.setFilterPreviewActionHandler(this);
        loadingIndicator = (ProgressBar)rootView.findViewById(R.id.loading_indicator);
        blurredLayout = (BlurredLayout)rootView.findViewById(R.id.blurred_layout);
        blurredWebView = (WebView)rootView.findViewById(R.id.blurred_layout_webview);

        blurredLayout.setSourceView(view);

        // Setup infinity scrolling
        (getListView()).setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;
            private int previousTotal;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // A page is requested when the last item is visible and the total differs from the
                // one at the previous request. With 20 items, first visible 15 and 5 visible, 15+5
                // equals 20 and the previous total was 0, so one load runs. No further load
                // happens until the list size changes.
                if (controller instanceof MatchmakingResultList) {
                    // tell controller where the list is actually scrolled to
                    ((MatchmakingResultList)controller).setSelectedPosition(firstVisibleItem);
                    // load next page from end of list
                    if (visibleItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount && previousTotal != totalItemCount) {
                        previousTotal = totalItemCount;
                        ((MatchmakingResultList)controller).loadNextPage();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
                scrollState = i;
            }
        });

        // create controller
        controller = createController(uri);
        // The controller must exist before the title, the filter drawer and the subtitle logic
        // below, which all read it.
        if (getController()==null)
            throw new Exception("List controller can't be null");
        // set title
        if (title==null)
            title = getController().getTitle();

        // init important values
        // avoid triggering search
        ignoreTextChange = true;
        // These fields start fresh here; a saved bundle only restores the recovery data, list
        // position and badge count.
        pendingFilter = null;
        inEditMode = false;

        // restore saved state
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("recoveryData")) {
                pendingRecovery = savedInstanceState.getString("recoveryData");
            }

            // Read without a containsKey check; a missing key yields null, the same value used
            // without a bundle.
            savedListPosition = savedInstanceState.getParcelable("listPos");

            if (savedInstanceState.containsKey("filterBadgeNum")) {
                filterBadgeCount = savedInstanceState.getInt("filterBadgeNum");
            }
        } else {
            pendingRecovery = null;
            savedListPosition = null;
        }

        // register as state listener
        ExhibitorSync.getInstance().addStateListener(this);

        drawerLayout2 = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        // add the theme filter view to the drawer, or lock the drawer
        if (!getController().isFilterActive()) {

            // The drawer filter is built only when the controller's own filter is inactive.
            // Otherwise the drawer is locked closed so it cannot be swiped open.
            FrameLayout filterContainer = (FrameLayout) rootView.findViewById(R.id.mm_filter);
            themeFilterView = new ThemeFilterView(getContext(), getController().getParams(), AppSettings.getMatchmakingSortOption());

            // Completes an attachFilterListener call made before themeFilterView existed.
            if (filterPending) attachFilterListener();

            filterContainer.addView(themeFilterView);

        } else {

            drawerLayout2.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Created here and used by the hint overlay's close listener.
        mainHandler =  new Handler();

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(v -> onFabClicked(v));
        }

        ApiBase.getCurrentUser(SymeVexCFApp.getInstance());

        // Only with configured filter themes and a logged-in user does the toolbar action toggle
        // the drawer, with the subtitle restored from the badge count.
        if (!AppSettings.isMatchmakingFilterThemesEmpty() && !ApiBase.isNotLoggedIn()) {
            listener.setProgressVisible(true);

            listener.setFabClickListener(v -> onToggleClicked(v));

            if (filterBadgeCount > 0) {
                listener.setSubtitle("" + filterBadgeCount);
            } else {
                listener.setSubtitle("");
            }
        }

        return rootView;
    }

    private void onFabClicked(View view) {
        // Routes fab taps to the onFilterDismissed hook so subclasses can react.
        onFilterDismissed();
    }

    private void onToggleClicked(View view) {
        toggleDrawer();
    }
}
