/*
 * Topic product list in two sections: sub-topics first, then the products from ThemeQuery, or from
 * the filter when one is set. Only the product section reports back, and that callback sets
 * searchAllThemes and filterEnabled, which steer the next createLoader call and isFilterActive. A
 * load must therefore report its items before a later keyword load can turn the sub-topic section
 * into a search across every topic under the redirected root.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.ordering.SortOrder;
import app.query.ProductItem;
import app.query.ThemeQuery;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.UriUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

/**
 * The products of one topic, after the topic's sub-topics. An empty product section makes later
 * keyword searches cover all topics below the root ("searchInAllThemes", default on); the filter
 * needs "filterEnabled" and at least 10 products.
 */
public class SearchListController2 extends BaseEntityController implements SectionListener {

    /**
     * Stays false until the product section reports.
     */
    private boolean filterEnabled = false;

    public SearchListController2(Topic topic, Uri uri, NavigationHost host) {
        super(topic, uri, host);
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sections) {
    }

    @Override
    public void onSectionItemsReady(ItemRepository source, List<Item> items) {
        // The sub-topic section reports too, but its items must not reset the flags that are
        // computed from the products.
        if (source instanceof TopicQuery) {
            return;
        }
        // without a filter the second section holds the topic's own items
        if (FilterSet.isEmptyOrNull(filter)) {
            // For example, 0 products with searchInAllThemes unset makes searchAllThemes true.
            // With filterEnabled set, 12 products turn the filter on and 9 do not.
            searchAllThemes = items.isEmpty()
                    && SymeVexCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true);
            filterEnabled = SymeVexCFApp.getInstance().getConfig().getBoolean("filterEnabled", false)
                    && items.size() >= 10;
        } else {
            // With a filter set, the filter stays offered whatever the count, and keyword searches
            // stay within this topic.
            searchAllThemes = false;
            filterEnabled = SymeVexCFApp.getInstance().getConfig().getBoolean("filterEnabled", false);
        }
    }

    @Override
    public void onItemsReady(List<Item> items) {
    }

    @Override
    public boolean isFilterActive() {
        return filterEnabled;
    }

    /**
     * Scoped to this topic; the parent topic is excluded by its filter id, else by its key.
     */
    @Override
    protected FilterSet createDefaultFilter() {
        FilterSet filter = new FilterSet();
        filter.setCurrentTheme(topic.getKey());
        // A parent id of "-1" skips the lookup, and a parent id that loads nothing adds no
        // exclusion.
        if (!"-1".equals(topic.getParentId())) {
            Topic parent = new TopicQuery().loadItem(LoadMode.LIST, topic.getParentId());
            if (parent != null) {
                filter.addExclude(TextUtils.isEmpty(parent.getFilterId()) ? parent.getKey() : parent.getFilterId());
            }
        }
        return filter;
    }

    @Override
    protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder sortOrder, String keyword) throws Exception {
        TopicQuery subItemQuery;
        // A search across all topics needs both conditions: the last product section came back
        // empty and a keyword is typed. Otherwise this topic's own sub-topics are listed.
        if (searchAllThemes && !TextUtils.isEmpty(keyword)) {
            subItemQuery = new TopicQuery(ProductItem.class, keyword, TopicQuery.resolveRedirect(topic));
        } else {
            subItemQuery = new TopicQuery(topic.getId(), ProductItem.class);
        }
        // Sub-topics always use the app default sort and have no listener; only the product
        // section follows the chosen sortOrder.
        SortedSectionBuilder builder = new SortedSectionBuilder(true)
                .addSection(subItemQuery, AppSettings.defaultSortOrder, false);
        if (!FilterSet.isEmptyOrNull(filter)) {
            builder.addSectionWithListener(filter.buildEntityList(ProductItem.class), sortOrder, true, this);
        } else {
            builder.addSectionWithListener(new ThemeQuery(topic.getId()), sortOrder, true, this);
        }
        return builder;
    }

    @Override
    public Class getItemClass() {
        return ProductItem.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        if (item instanceof ProductItem) {
            return UriUtils.offerUri(item.getId());
        } else if (item instanceof Topic) {
            Topic t = (Topic) item;
            // Sub-topic rows open a location URI built from the topic's id and title text.
            return UriUtils.openLocationUri(t.getId(), t.getTitleText());
        }
        return null;
    }
}
