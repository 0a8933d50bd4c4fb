/*
 * Base for searchable result lists. The constructor turns a theme id in the URI's filter query
 * parameter into a FilterSet. A subclass supplies a SectionBuilderBase loader through
 * createLoader, and a background AsyncTask turns that loader into an adapter, then notifies the
 * NavigationHost from onPostExecute. getFooterText writes filter, alpha text and sort order as a
 * JSON tag, and setCurrentTag parses such a tag back. When caching is on, the tag string is also
 * the ResultCache key, so a stored loader is held in pendingCache until onSearchClosed uses it
 * instead of building a new one.
 */
package app.search2;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.adapter.BaseRowAdapter;
import app.listitem.ItemTypeHandler;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.topics.Topic;
import app.lookup.RequestFactory;
import app.util.StringUtils;
import sections.SectionBuilderBase;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractResultList implements SearchCallbacks {
    protected FilterSet filter;
    protected final Uri uri;
    protected SortOrder sortMode;
    /**
     * Adapter stored by an AlphaFilterTask, or by a ResultLoadTask run with non-empty text;
     * getSearchFilter returns it instead of a fresh adapter while alpha text is set and the
     * subclass does not filter by itself.
     */
    protected BaseRowAdapter filteredIndex;
    /**
     * Current free text; null and the empty string both count as no text in every check of this
     * class.
     */
    protected String alphaFilter;
    protected NavigationHost callback;
    /**
     * Loader behind getSearchFilter; set to null when loading or filtering fails, which makes
     * getSearchFilter return null.
     */
    protected SectionBuilderBase loadedResults;
    /**
     * The single tracked task, cancelled by onReload and cleared again by the task's own
     * onPostExecute.
     */
    protected AsyncTask<?, ?, ?> currentTask;
    /**
     * Loader taken from ResultCache by lookupCache and consumed once by restorePending.
     */
    protected SectionBuilderBase pendingCache;
    protected String savedState = null;
    /**
     * Off by default; while off, saveToCache stores nothing and lookupCache takes nothing.
     */
    protected boolean cacheEnabled = false;

    protected AbstractResultList(Uri uri, NavigationHost callback) {
        this(uri, callback, AppSettings.defaultSortOrder);
    }

    protected AbstractResultList(Uri uri, NavigationHost callback, SortOrder order) {
        this.uri = uri;
        this.filter = null;
        // A non-empty parameter is looked up as a theme; the parent theme's title becomes the
        // group for the theme's id and title. Without the parameter, or when the lookup returns
        // null, filter stays null.
        String filterString = uri.getQueryParameter("filter");
        if (!StringUtils.isEmpty(filterString)) {
            Topic entry = RequestFactory.fetchThemeDetail(filterString);
            if (entry != null) {
                Topic catEntry = RequestFactory.fetchThemeDetail(entry.getParentId());
                this.filter = new FilterSet();
                this.filter.putTheme(catEntry.getTitle(), Collections.singletonList(entry.getId()), entry.getTitle());
            }
        }

        this.loadedResults = null;
        this.callback = callback;
        this.sortMode = order;
        this.alphaFilter = null;
        this.filteredIndex = null;
    }

    public boolean hasSearchText() {
        // && binds tighter than ||, so this is true for non-empty text, or for a filter that is
        // set and not empty.
        return !StringUtils.isEmpty(this.alphaFilter) || this.filter != null && !this.filter.isEmpty();
    }

    /**
     * Filters the loaded results in the background only when their cache is ready and the subclass
     * leaves alpha filtering to this class; otherwise it reloads through onSearchClosed, which
     * passes the text to createLoader. Example: with a ready cache, "ab" starts an
     * AlphaFilterTask, while "" drops filteredIndex and reports finished without starting any
     * task.
     */
    public void setSearchText(String text) {
        this.alphaFilter = text;
        if (this.loadedResults != null && this.loadedResults.isCacheReady() && !this.supportsAlphaFilter()) {
            if (!StringUtils.isEmpty(this.alphaFilter)) {
                if (this.callback != null) {
                    this.callback.setCallback(SearchCallbacks.SearchMode.ALPHA_FILTER);
                }

                this.executeTask(this.new AlphaFilterTask(this.loadedResults, this.alphaFilter));
            } else {
                this.alphaFilter = null;
                this.filteredIndex = null;
                if(callback!=null)  this.callback.onNavigationFinished();
            }
        } else {
            this.onSearchClosed();
        }

    }

    /**
     * A pending cached result takes priority; in that case no loader is built.
     */
    public void onSearchClosed() {
        if (!this.restorePending()) {
            SectionBuilderBase loader;
            try {
                // The new loader is stored before the task starts and reset to null on failure, so
                // getSearchFilter never sees a loader whose creation threw.
                loader = this.loadedResults = this.createLoader(this.filter, this.sortMode, this.alphaFilter);
            } catch (Exception e) {
                if (this.callback != null) {
                    this.callback.onException(e);
                }

                this.loadedResults = null;
                return;
            }

            this.loadedResults.setCacheEnabled(true);
            if(callback!=null) callback.setCallback(SearchCallbacks.SearchMode.DEFAULT);
            // The task receives the loader and the text as they are now; later changes to
            // alphaFilter do not reach it.
            this.executeTask(new AbstractResultList.ResultLoadTask(loader, this.alphaFilter));
        }
    }

    public String getSearchQuery() {
        return null;
    }

    public final String getSearchHint() {
        return this.alphaFilter;
    }

    protected boolean supportsAlphaFilter() {
        return false;
    }

    public final BaseRowAdapter getSearchFilter() {
        // Null until the loader's cache is ready. After that, it is filteredIndex when text is set
        // and the subclass does not filter by itself; otherwise each call builds a new adapter
        // with createDisplayer.
        return this.loadedResults != null && this.loadedResults.isCacheReady() ? (!StringUtils.isEmpty(this.alphaFilter) && !this.supportsAlphaFilter() ? this.filteredIndex : this.loadedResults.createAdapter(this.createDisplayer())) : null;
    }

    public Uri getItemUri(int pos) {
        return null;
    }

    /**
     * Sets the text to empty: with a ready cache this drops any filtered adapter and reports
     * finished, and otherwise it reloads.
     */
    public final void onLoadMore() {
        this.setSearchText("");
    }

    public void onRefresh() {
    }

    public boolean matchesQuery(String q) {
        return false;
    }

    /**
     * Reloads only when the order from getSortOrder differs from sortMode; with fewer than two
     * sort orders they are always equal, so nothing happens.
     */
    public final void onSearchCleared() {
        SortOrder newSort = this.getSortOrder();
        if (this.sortMode != newSort) {
            this.setSortMode(newSort);
        }

    }

    public final void setSortMode(SortOrder mode) {
        this.sortMode = mode;
        this.onSearchClosed();
    }

    protected ItemTypeHandler createDisplayer() {
        return null;
    }

    public void onSearchStart() {
    }

    public int getSearchMode() {
        return -1;
    }

    /**
     * The key getFooterText passes here is its JSON tag, the same string setCurrentTag later hands
     * to lookupCache.
     */
    protected void saveToCache(String fileName) {
        if (this.cacheEnabled && fileName != null && fileName.length() > 0) {
            ResultCache.getInstance().put(fileName, this.loadedResults);
        }
    }

    public void clearState() {
        this.alphaFilter = null;
        this.loadedResults = null;
        this.filteredIndex = null;
    }

    protected FilterSet createDefaultFilter() {
        return null;
    }

    /**
     * Moves pendingCache into loadedResults once, then either re-applies the alpha text in the
     * background or reports finished at once; returns false when nothing was pending.
     */
    protected boolean restorePending() {
        if (this.pendingCache != null) {
            this.loadedResults = this.pendingCache;
            this.pendingCache = null;
            if (!StringUtils.isEmpty(this.alphaFilter) && !this.supportsAlphaFilter()) {
                this.executeTask(this.new AlphaFilterTask(this.loadedResults, this.alphaFilter));
            } else if(callback!=null) this.callback.onNavigationFinished();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true also when no lookup was made; setCurrentTag ignores the result, and
     * onSearchClosed checks pendingCache itself.
     */
    public boolean lookupCache(String fileName) {
        // Without caching or without a key there is nothing to look up
        if (!this.cacheEnabled || fileName == null || fileName.length() <= 0) {
            return true;
        } else {
            // A miss stores null, replacing any earlier pending loader.
            this.pendingCache = ResultCache.getInstance().take(fileName);

            return this.pendingCache != null;
        }
    }

    /**
     * The previous task is cancelled first, so only the newest task is tracked; it is recorded
     * after being handed to the application's executor.
     */
    protected void executeTask(AsyncTask<?, ?, ?> task) {
        this.onReload();
        SymeVexCFApp.getInstance().executeTask(task);
        this.currentTask = task;
    }

    protected void writeState(JSONObject result) throws JSONException {
    }

    protected void readState(JSONObject data) {
    }

    public void applyParams(FilterSet params) {
        // Replaces the whole filter and drops the text and any filtered adapter before reloading.
        this.filter = params;
        this.alphaFilter = null;
        this.filteredIndex = null;
        this.onSearchClosed();
    }

    protected abstract SectionBuilderBase createLoader(FilterSet params, SortOrder order, String letter) throws Exception;

    public SortOrder[] getSortOrders() {
        return new SortOrder[]{AppSettings.defaultSortOrder};
    }

    public final SortOrder getSortOrder() {
        SortOrder[] orders = this.getSortOrders();
        // With no sort order or only one, the current order is returned unchanged.
        if (orders.length < 2) {
            return this.sortMode;
        } else {
            SortOrder current = this.sortMode;

            // the order after the current one, wrapping around to the first
            int i;
            // Example: orders {A, B, C} with B current stop at i = 2 and give C; with C current, i
            // becomes 3 and gives A; a current order not in the list also ends at i = 3 and gives
            // A.
            for(i = 0; i < orders.length; ++i) {
                if (orders[i] == current) {
                    ++i;
                    break;
                }
            }

            return i < orders.length ? orders[i] : orders[0];
        }
    }

    public final SortOrder getDefaultSortOrder() {
        return this.sortMode;
    }

    public String getTitle() {
        return null;
    }

    public String getSubtitle() {
        return SymeVexCFApp.getInstance().getString(R.string.search_text);
    }

    public String getNoResultText() {
        // The no-result text is chosen while alpha text is set, and the no-entries text otherwise.
        return !StringUtils.isEmpty(this.alphaFilter) ? SymeVexCFApp.getInstance().getString(R.string.search_no_result) : SymeVexCFApp.getInstance().getString(R.string.no_entries);
    }

    public String getEmptyText() {
        return null;
    }

    public SearchCallbacks setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
        return this;
    }

    /**
     * Restores state from a tag written by getFooterText. It clears everything first, keeps only a
     * non-empty filter, restores text and sort order, lets the subclass read its own keys, tries
     * the cache and reloads. A parse error is logged and resets filter and text, and that path
     * also reloads.
     */
    public void setCurrentTag(String data) {
        this.clearState();

        try {
            JSONObject object = new JSONObject(data);
            FilterSet filters = FilterSet.fromJson(object);
            this.filter = filters != null && !filters.isEmpty() ? filters : null;
            this.alphaFilter = object.optString("alphaFilter", null);
            String sortMode = object.optString("sortMode", null);
            // A missing sortMode key keeps the current order; otherwise the stored text is parsed,
            // with the default order as fallback argument.
            if (sortMode != null) {
                this.sortMode = SortOrder.parse(sortMode, AppSettings.defaultSortOrder);
            }

            this.filteredIndex = null;
            this.savedState = data;
            this.readState(object);
            // The whole JSON string is the cache key, as in saveToCache.
            this.lookupCache(data);
            this.onSearchClosed();
        } catch (Exception e) {
            AppLogger.error(AbstractResultList.class, e);
            this.filter = null;
            this.alphaFilter = null;
            this.filteredIndex = null;
            this.onSearchClosed();
        }

    }

    public String getCurrentTag() {
        return null;
    }

    /**
     * Builds the tag from the filter's JSON (or an empty object), alphaFilter when set, sortMode
     * in every case, and subclass keys from writeState. It also stores the current loader under
     * that string as a side effect. Example: no filter, text "ab" and order X give an object
     * holding alphaFilter "ab" and sortMode X.
     */
    public String getFooterText() {
        try {
            JSONObject object = this.filter == null || this.filter.isEmpty() ? new JSONObject() : this.filter.toJson();
            if (!StringUtils.isEmpty(this.alphaFilter)) {
                object.put("alphaFilter", this.alphaFilter);
            }

            object.put("sortMode", this.sortMode.toString());
            this.writeState(object);
            this.saveToCache(object.toString());
            return object.length() > 0 ? object.toString() : null;
        } catch (JSONException e) {
            AppLogger.error(AbstractResultList.class, e);
            return null;
        }
    }

    public FilterSet getParams() {
        // createDefaultFilter returns null in this class, so the result can be null here.
        return this.filter == null ? this.createDefaultFilter() : this.filter;
    }

    public boolean isFilterActive() {
        return false;
    }

    public void prepareMenu(Menu menu) {
    }

    public void onReload() {
        if (this.currentTask != null) {
            // cancel(false) does not interrupt a running doInBackground; clearing currentTask lets
            // the next executeTask record its own task.
            this.currentTask.cancel(false);
            this.currentTask = null;
        }

    }

    /**
     * Filters an already loaded list off the UI thread and returns either the adapter or the
     * caught exception, so onPostExecute branches on the type.
     */
    private final class AlphaFilterTask extends AsyncTask<Object, Object, Object> {
        private final String alphaFilter;
        private SectionBuilderBase list;

        public AlphaFilterTask(SectionBuilderBase list, String filter) {
            this.list = list;
            this.alphaFilter = filter;
        }

        protected Object doInBackground(Object... voids) {
            try {
                return this.list.createFilteredDefaultAdapter(this.alphaFilter);
            } catch (Exception e) {
                // handed to onPostExecute, which reports it to the host
                AppLogger.error(e);
                return e;
            }
        }

        protected void onPostExecute(Object result) {
            AbstractResultList.this.currentTask = null;
            if (this.isCancelled()) {
                AppLogger.info("cancelled");
            } else {
                // On success the adapter becomes filteredIndex and the host is told; on failure
                // the host gets the exception and loadedResults is dropped.
                if (result instanceof BaseRowAdapter) {
                    AbstractResultList.this.filteredIndex = (BaseRowAdapter)result;
                    if (AbstractResultList.this.callback != null) {
                        AbstractResultList.this.callback.onNavigationFinished();
                    }
                } else if (result instanceof Exception) {
                    if (AbstractResultList.this.callback != null) {
                        AbstractResultList.this.callback.onException((Exception)result);
                    }

                    AbstractResultList.this.loadedResults = null;
                }

            }
        }
    }

    /**
     * Builds the full adapter in every case; with non-empty text it returns a filtered adapter
     * instead, and the full one is discarded.
     */
    protected final class ResultLoadTask extends AsyncTask<Object, Object, Object> {
        private final String alphaFilter;
        private SectionBuilderBase list;

        public ResultLoadTask(SectionBuilderBase list, String alphaFilter) {
            this.list = list;
            this.alphaFilter = alphaFilter;
        }

        protected Object doInBackground(Object... voids) {
            AppLogger.info(AbstractResultList.class, "loader");

            try {
                BaseRowAdapter adapter = this.list.createAdapter(AbstractResultList.this.createDisplayer());
                return !StringUtils.isEmpty(this.alphaFilter) ? this.list.createFilteredDefaultAdapter(this.alphaFilter) : adapter;
            } catch (Exception e) {
                // handed to onPostExecute, which reports it to the host
                AppLogger.error(e);
                return e;
            }
        }

        protected void onPostExecute(Object result) {
            AbstractResultList.this.currentTask = null;
            // Only a filtered result is kept; without text, getSearchFilter builds its own adapter
            // from the loader.
            if (result instanceof BaseRowAdapter) {
                if (!StringUtils.isEmpty(this.alphaFilter)) {
                    AbstractResultList.this.filteredIndex = (BaseRowAdapter)result;
                }

                if (AbstractResultList.this.callback != null) {
                    AbstractResultList.this.callback.onNavigationFinished();
                }
            } else if (result instanceof Exception) {
                if (AbstractResultList.this.callback != null) {
                    AbstractResultList.this.callback.onException((Exception)result);
                }

                AbstractResultList.this.loadedResults = null;
            } else {
                // Reached when the adapter came back null; it is only logged, and the host is not
                // notified.
                AppLogger.error(new StringBuilder().append("shouldn't be here, result = ").append(result != null ? result.toString() : "(null)").toString());
            }

        }
    }
}
