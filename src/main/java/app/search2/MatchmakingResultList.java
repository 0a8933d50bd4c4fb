/*
 * Shows matchmaking people fetched from a remote user API rather than built by a local query.
 * onSearchClosed checks for a logged-in user; without one it replays a saved mm.json response,
 * otherwise it starts a fetch. Each response is parsed into the profile's contacts and favourites,
 * fills in the section titles and then runs the base ResultLoadTask over a two-section loader.
 * loadNextPage appends further pages while the page counter is below maxPage. writeState and
 * readState keep the paging numbers in the tag JSON.
 */
package app.search2;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.listitem.GuideListAdapter;
import app.listitem.ItemTypeHandler;
import app.matchmaking.PersonListFragment;
import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model4.ContactSource;
import app.model4.FavouriteSource;
import app.model4.Person;
import app.model4.UserProfile;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.themefilter.ThemeItem;
import app.util.AnalyticsTracker;
import app.util.MatchmakingUtils;
import app.util.UriUtils;
import network.ResultCallback;
import sections.SectionLabeler;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingResultList extends AbstractResultList implements SectionListener, ResultCallback {
    /**
     * Package-visible flag sent with every fetch.
     */
    boolean confirmedOnly;
    UserProfile profile;
    UserApi.SortOrder sortOrder = UserApi.SortOrder.MMSortDefault;
    private boolean onlySuitable;
    /**
     * Page fetch in flight; another page is requested only when this is null or finished.
     */
    private AsyncTask loadTask;
    /**
     * Page count from the server; it is 0 after a fresh load until a response sets it, which keeps
     * loadNextPage from fetching.
     */
    private int maxPage;
    private int currentPage;
    private MatchmakingResultList.SectionTitle usersSection;
    private MatchmakingResultList.SectionTitle recommendationsSection;
    /**
     * -1 until setSelectedPosition is called; getSearchMode returns it.
     */
    private int selectedPosition = -1;

    public MatchmakingResultList(Uri uri, NavigationHost notificationLayer, UserApi.SortOrder sortOrder) {
        super(uri, notificationLayer);
        this.currentPage = 1;
        this.sortOrder = sortOrder;
    }

    /**
     * Returns null when the file does not exist, or when getFile throws, because cache is still
     * null then.
     */
    private File getCachedFile() {
        File cache = null;
        try {
            cache = StorageManager.INSTANCE.getFile("mm.json", false, false);
            if (!cache.exists()) {
                return null;
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return cache;
    }

    /**
     * Replays saved text through onSuccess as if it had just arrived, with a fresh empty profile
     * registered and a new loader. True means the file had text and nothing threw out of these
     * steps; onSuccess catches its own JSON errors.
     */
    private boolean restoreFromFile(File file) {
        boolean result = false;

        try {
            String data = StorageManager.INSTANCE.readText(file);
            if (!TextUtils.isEmpty(data)) {
                UserApi.cacheUserProfile(this.profile = new UserProfile());
                this.loadedResults = this.createLoader(this.filter, this.sortMode, this.alphaFilter);
                this.loadedResults.setCacheEnabled(true);
                this.onSuccess(data);
                result = true;
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return result;
    }

    /**
     * Replaces the base flow without calling super, so alpha text goes to the server with the
     * fetch instead of filtering local results.
     */
    public void onSearchClosed() {
        if(callback!=null) callback.setCallback(SearchCallbacks.SearchMode.DEFAULT);
        this.profile = ApiBase.getCurrentUser(SymeVexCFApp.getInstance());
        // Without a logged-in user the saved response is the only source; if it is absent or
        // cannot be restored, the host navigates back.
        if(profile == null || ApiBase.isNotLoggedIn()) {
            File cache = this.getCachedFile();
            if(!(cache != null && this.restoreFromFile(cache))) {
                this.callback.getResultHandler().navigateBack();
            }
        } else {
            if (this.filter != null) {
                // A present onlySuitable flag in the filter overrides the field before the fetch.
                ThemeItem onlySuitableItem = this.filter.findFlagFilter("onlySuitable");
                if (onlySuitableItem != null) {
                    this.setOnlySuitable(onlySuitableItem.isChecked2());
                }
            }

            if (!this.restorePending()) {
                try {
                    this.loadedResults = this.createLoader(this.filter, this.sortMode, this.alphaFilter);
                } catch (Exception e) {
                    if (this.callback != null) {
                        this.callback.onException(e);
                    }

                    this.loadedResults = null;
                    return;
                }

                this.loadedResults.setCacheEnabled(true);
                // A fresh load restarts paging at page 1 with maxPage 0 until the response sets
                // it.
                this.currentPage = 1;
                this.maxPage = 0;
                // Kept as currentTask so onReload can cancel it; the response arrives in
                // onSuccess, onError or onStatus.
                this.currentTask = this.startLoadTask();
            }
        }
    }

    /**
     * No sort orders, so getSortOrder returns sortMode and onSearchCleared never reloads.
     */
    public SortOrder[] getSortOrders() {
        return new SortOrder[0];
    }

    protected boolean supportsAlphaFilter() {
        // With this true, setSearchText always goes to onSearchClosed and getSearchFilter always
        // builds a fresh adapter rather than returning filteredIndex.
        return true;
    }

    /**
     * Ignores filter and text, saves the order as the lastSortOrder preference and builds a
     * recommendations section over favourites, then a users section over contacts. Each call
     * replaces both SectionTitle objects, whose text onSuccess fills in later.
     */
    protected SortedSectionBuilder createLoader(FilterSet params, SortOrder order, String letter) throws Exception {
        ContactSource contactSource = new ContactSource();
        FavouriteSource favouriteSource = new FavouriteSource();
        SymeVexCFApp.getInstance().putStringPref("lastSortOrder", order.toString());
        SortedSectionBuilder result = new SortedSectionBuilder(true);
        this.recommendationsSection = new MatchmakingResultList.SectionTitle();
        this.recommendationsSection.setTitle("");
        this.usersSection = new MatchmakingResultList.SectionTitle();
        this.usersSection.setTitle("");
        result.addSectionWithLimit(favouriteSource, SortOrder.NONE, 0, this, this.recommendationsSection);
        result.addSectionWithLimit(contactSource, SortOrder.NONE, 0, this, this.usersSection);
        return result;
    }

    /**
     * Changes only the server-side match order, leaving sortMode as it is, and then refetches.
     */
    public void setSortOrder(UserApi.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        this.onSearchClosed();
    }

    public UserApi.SortOrder getMatchSortOrder() {
        return this.sortOrder;
    }

    protected ItemTypeHandler createDisplayer() {
        return new GuideListAdapter();
    }

    public Uri getRowUri(Item item) {
        return item instanceof Person ? UriUtils.guideUri(item.getKey()) : null;
    }

    /**
     * Empties both profile lists, reports the error, shows a failure toast and leaves the screen.
     */
    public void onError(Exception ex) {
        this.currentTask = null;
        this.profile.contacts.clear();
        this.profile.favourites.clear();
        this.callback.onException(ex);
        Toast.makeText(SymeVexCFApp.getInstance(), R.string.exhibitor_details_appointment_request_failed, Toast.LENGTH_SHORT).show();
        this.callback.getResultHandler().navigateBack();
    }

    /**
     * Accepts either a JSON array of matches or an object with users, recommendations, maxPage and
     * optional titles. Titles are then set, and ResultLoadTask builds the adapter from
     * loadedResults.
     */
    public void onSuccess(String results) {
        this.currentTask = null;

        String recommendationsTitle = "";
        try {
            String users_title;
            if (results != null && results.startsWith("[")) {
                // A plain array carries only the matches, without section titles or paging
                JSONArray array = new JSONArray(results);
                this.profile.contacts = MatchmakingUtils.parseAndStoreMatches(array);
                this.profile.favourites = MatchmakingUtils.parseAndStoreMatches(null);
                users_title = "";
            } else {
                JSONObject object = new JSONObject(results);
                this.profile.contacts = MatchmakingUtils.getUsers(object);
                this.profile.favourites = MatchmakingUtils.getRecommendations(object);

                // A missing maxPage is only logged and the previous value kept; after a fresh load
                // that is 0, so no further pages are fetched.
                try {
                    this.maxPage = object.getInt("maxPage");
                } catch (JSONException ex) {
                    AppLogger.error(ex);
                }

                String recommendations_title = object.optString("recommendations_title");
                String usersTitle = object.optString("users_title");
                recommendationsTitle = recommendations_title;
                users_title = usersTitle;
            }

            // optString gives an empty string for a missing key, so a missing title also falls
            // back to the string resource.
            if (TextUtils.isEmpty(recommendationsTitle)) {
                recommendationsTitle = SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.mm_recommendations);
            }

            if (TextUtils.isEmpty(users_title)) {
                users_title = SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.mm_networker);
            }

            this.recommendationsSection.setTitle(recommendationsTitle);
            this.usersSection.setTitle(users_title);
            // executeTask's cancel step finds currentTask already cleared above.
            this.executeTask(new AbstractResultList.ResultLoadTask(this.loadedResults, this.alphaFilter));
        } catch (JSONException ex) {
            AppLogger.error(ex);
            this.callback.onException(ex);
        }

    }

    public void onStatus(int status, String message) {
        this.currentTask = null;
        // A 403 resets the matchmaking confirmation and goes back; any other status is handled as
        // an error with its message, which also clears the profile lists.
        if (status == 403) {
            MatchmakingUtils.resetAndNotifyConfirmationLost();
            this.callback.getResultHandler().navigateBack();
        } else {
            AppLogger.info("server error: " + status + " " + message);
            this.onError(new RuntimeException(message));
        }
    }

    public Uri getItemUri(int pos) {
        return null;
    }

    public Class getItemClass() {
        return Person.class;
    }

    /**
     * Fetches the next page only when no page fetch is running and currentPage is below maxPage.
     * Example: with maxPage 3, the first call sends page 1 and its success raises currentPage to
     * 2; the next sends 2 and raises it to 3; then 3 < 3 fails and paging stops.
     */
    public void loadNextPage() {
        if ((this.loadTask == null || this.loadTask.getStatus() == AsyncTask.Status.FINISHED) && this.currentPage < this.maxPage) {
            try {
                // A new loader replaces the old one for each page, while the profile's contact
                // list grows through addAll below.
                this.loadedResults = this.createLoader(this.filter, this.sortMode, this.alphaFilter);
            } catch (Exception e) {
                if (this.callback != null) {
                    this.callback.onException(e);
                }

                this.loadedResults = null;
                return;
            }

            this.loadedResults.setCacheEnabled(true);
            if (this.filter != null) {
                ThemeItem onlySuitableItem = this.filter.findFlagFilter("onlySuitable");
                if (onlySuitableItem != null) {
                    this.setOnlySuitable(onlySuitableItem.isChecked2());
                }
            }

            ((PersonListFragment)this.callback).showLoading();
            this.loadTask = UserApi.fetchMatches(SymeVexCFApp.getInstance().getApplicationContext(), new ResultCallback() {
                public void onSuccess(String results) {
                    ((PersonListFragment)MatchmakingResultList.this.callback).hideLoading();
                    // currentPage is raised before parsing, so a page whose JSON fails still
                    // counts as loaded.
                    ++MatchmakingResultList.this.currentPage;
                    MatchmakingResultList.this.loadTask = null;

                    String recommendationsTitle;
                    try {
                        JSONObject object = new JSONObject(results);
                        // New users are appended to the existing contacts; recommendations are not
                        // refreshed for later pages.
                        MatchmakingResultList.this.profile.contacts.addAll(MatchmakingUtils.getUsers(object));
                        // Unlike the first response, a missing maxPage throws here and the page
                        // goes to onException.
                        MatchmakingResultList.this.maxPage = object.getInt("maxPage");
                        String recommendations_title = object.optString("recommendations_title");
                        String users_title = object.optString("users_title");
                        if (TextUtils.isEmpty(recommendations_title)) {
                            recommendationsTitle = SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.mm_recommendations);
                        } else {
                            recommendationsTitle = recommendations_title;
                        }

                        if (TextUtils.isEmpty(users_title)) {
                            users_title = SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.mm_networker);
                        }

                        MatchmakingResultList.this.recommendationsSection.setTitle(recommendationsTitle);
                        MatchmakingResultList.this.usersSection.setTitle(users_title);
                        MatchmakingResultList.this.executeTask(new AbstractResultList.ResultLoadTask(MatchmakingResultList.this.loadedResults, MatchmakingResultList.this.alphaFilter));
                    } catch (JSONException ex) {
                        AppLogger.error(ex);
                        MatchmakingResultList.this.callback.onException(ex);
                    }

                }

                // Errors and non-success statuses only hide the loading indicator; currentPage is
                // not raised, so the same page can be requested again.
                public void onError(Exception e) {
                    ((PersonListFragment)MatchmakingResultList.this.callback).hideLoading();
                }

                public void onStatus(int code, String message) {
                    ((PersonListFragment)MatchmakingResultList.this.callback).hideLoading();
                }
            }, this.profile, this.getParams(), this.onlySuitable, this.alphaFilter, this.confirmedOnly, this.currentPage, this.sortOrder);
        }
    }

    public FilterSet getParams() {
        // Without a filter, each call creates a new default filter with all three flags off; it is
        // sent with fetches but not stored in filter.
        return this.filter == null ? this.createDefaultFilter() : this.filter;
    }

    public String getNoResultText() {
        return SymeVexCFApp.getInstance().getString(R.string.no_matches_found);
    }

    public void applyParams(FilterSet params) {
        this.filter = params;
        this.alphaFilter = null;
        this.filteredIndex = null;
        this.onSearchClosed();
    }

    public boolean isFilterActive() {
        return AppSettings.isMatchmakingFilterThemesEmpty();
    }

    public void onItemsReady(List<Item> contacts) {
    }

    public void setOnlySuitable(boolean onlySuitable) {
        this.onlySuitable = onlySuitable;
    }

    public void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
    }

    public void onSectionItemsReady(ItemRepository items, List<Item> partialItemlist) {
    }

    public void onSearchStart() {
        AnalyticsTracker.getInstance().trackList(this.getItemClass());
    }

    public void onSectionsPrepared(List<SortSection> sections) {
    }

    public int getSearchMode() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int id) {
        this.selectedPosition = id;
    }

    /**
     * Three flag filters, all unchecked; onSearchClosed and loadNextPage read onlySuitable only
     * from a filter that is set.
     */
    protected FilterSet createDefaultFilter() {
        FilterSet params = new FilterSet();
        params.addFlagFilter("withPhoto", false);
        params.addFlagFilter("confirmedOnly", false);
        params.addFlagFilter("onlySuitable", false);
        return params;
    }

    /**
     * Paging numbers go into the tag JSON so setCurrentTag can restore them through readState.
     */
    protected void writeState(JSONObject result) throws JSONException {
        super.writeState(result);
        result.put("recoveryMaxPage", this.maxPage);
        result.put("currentPage", this.currentPage);
    }

    protected void readState(JSONObject data) {
        super.readState(data);
        // Absent keys give maxPage 0 and page 1; onSearchClosed resets both again unless a pending
        // cached loader is restored.
        this.maxPage = data.optInt("recoveryMaxPage", 0);
        this.currentPage = data.optInt("currentPage", 1);
    }

    protected AsyncTask<String, Void, Object> startLoadTask() {
        // The first fetch passes page 0 and this object as ResultCallback, while currentPage stays
        // 1.
        return UserApi.fetchMatches(SymeVexCFApp.getInstance().getApplicationContext(), this, this.profile, this.getParams(), this.onlySuitable, this.alphaFilter, this.confirmedOnly, 0, this.sortOrder);
    }

    /**
     * Labeler with one mutable title used as key and section title for every item; compare returns
     * 0, so it imposes no order among items.
     */
    class SectionTitle implements SectionLabeler {
        private String title;

        SectionTitle() {
        }

        public int compare(Item item1, Item item2) {
            return 0;
        }

        public String getKey(List<Item> section, Item item) {
            return this.title;
        }

        public String getSectionTitle(List<Item> sortedResult, Item item) {
            return this.title;
        }

        public String getDescription(List<Item> section, Item item) {
            return "";
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
