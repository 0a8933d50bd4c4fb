/*
 * Null-object implementation of SearchCallbacks. Most getters return an empty string, false, null
 * or SortOrder.NONE, and most event hooks do nothing. The exceptions are the no-result text, which
 * comes from a string resource, a search mode of -1, and closing, which hands the owner back to
 * the default search mode.
 */
package app.search2;

import android.net.Uri;
import android.view.Menu;

import app.adapter.BaseRowAdapter;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

final class EmptySearch implements SearchCallbacks {
    /**
     * The host that is reset when the search closes. It may be null, and then closing has no
     * effect.
     */
    NavigationHost owner;

    public EmptySearch(NavigationHost owner) {
        this.owner = owner;
    }

    @Override
    public void onSearchStart() {

    }

    @Override
    public void applyParams(FilterSet params) {

    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getEmptyText() {
        return "";
    }

    @Override
    public String getFooterText() {
        return "";
    }

    @Override
    public String getNoResultText() {
        // The only non-empty text here, read from the app's string resources so that the host can
        // still show a no-result message.
        return SymeVexCFApp.getInstance().getString(R.string.search_no_result);
    }

    @Override
    public SortOrder[] getSortOrders() {
        // A one-element array holding NONE, so anything reading the sort choices gets exactly one
        // entry instead of an empty or null array.
        return new SortOrder[]{SortOrder.NONE};
    }

    @Override
    public SortOrder getDefaultSortOrder() {
        return SortOrder.NONE;
    }

    @Override
    public Class getItemClass() {
        return null;
    }

    @Override
    public int getSearchMode() {
        return -1;
    }

    @Override
    public String getSearchHint() {
        return "";
    }

    @Override
    public void setSearchText(String searchText) {

    }

    @Override
    public boolean hasSearchText() {
        return false;
    }

    @Override
    public BaseRowAdapter getSearchFilter() {
        return null;
    }

    @Override
    public String getSearchQuery() {
        return "";
    }

    @Override
    public String getCurrentTag() {
        return "";
    }

    @Override
    public void setCurrentTag(String tag) {

    }

    @Override
    public void onSearchClosed() {
        // The callback mode is reset to DEFAULT before navigation is reported finished. A null
        // owner skips both steps.
        if (owner != null) {
            owner.setCallback(SearchMode.DEFAULT);
            owner.onNavigationFinished();
        }
    }

    @Override
    public void onSearchCleared() {

    }

    @Override
    public boolean matchesQuery(String query) {
        return false;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void prepareMenu(Menu menu) {

    }

    @Override
    public Uri getItemUri(int id) {
        return null;
    }

    @Override
    public Uri getRowUri(Item item) {
        return null;
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onReload() {

    }

    @Override
    public FilterSet getParams() {
        return null;
    }

    @Override
    public SortOrder getSortOrder() {
        return SortOrder.NONE;
    }

    @Override
    public boolean isFilterActive() {
        return false;
    }
}
