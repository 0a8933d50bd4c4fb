/*
 * Contract between a search host and its current search. It covers query and tag state, filter
 * parameters, display texts, sort orders, row and menu URIs, and lifecycle events such as start,
 * close, refresh and load more. EmptySearch implements it as a no-op, and its onSearchClosed
 * switches the owner back to SearchMode.DEFAULT.
 */
package app.search2;

import android.net.Uri;
import android.view.Menu;

import app.adapter.BaseRowAdapter;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;

public interface SearchCallbacks {
    public enum SearchMode {
        DEFAULT,
        ALPHA_FILTER,
    }

    public void onSearchStart();
    public boolean matchesQuery(String query);
    /**
     * Returns an int rather than a SearchMode; EmptySearch returns -1.
     */
    public int getSearchMode();
    public String getSearchHint();
    public void setSearchText(String searchText);
    public boolean hasSearchText();
    public BaseRowAdapter getSearchFilter();
    public String getSearchQuery();
    public String getCurrentTag();
    public void setCurrentTag(String tag);
    public FilterSet getParams();
    public void applyParams(FilterSet params);
    public String getTitle();
    public String getSubtitle();
    public String getEmptyText();
    public String getFooterText();
    public String getNoResultText();
    public SortOrder[] getSortOrders();
    public SortOrder getDefaultSortOrder();
    public SortOrder getSortOrder();
    public Class getItemClass();

    /**
     * Takes a menu item id. ThemeCompanySearch maps its show-on-map id to a URI and returns null
     * for any other id.
     */
    public Uri getItemUri(int id);
    public Uri getRowUri(Item item);
    public void onSearchClosed();
    public void onSearchCleared();

    public void onRefresh();
    public void onLoadMore();
    public void onReload();
    public void prepareMenu(Menu menu);
    public boolean isFilterActive();
}
