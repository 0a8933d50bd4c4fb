/*
 * Product list whose loader picks its source from the filter: BaseProductQuery when the filter is
 * empty, otherwise the filter's own entity list. The controller registers itself as listener on
 * that section, so each load updates filterActive, which isFilterActive then reports.
 */
package app.search2;

import android.net.Uri;

import java.util.List;

import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.query.BaseProductQuery;
import app.query.ProductItem;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

/**
 * All products until a filter is set, then the filter's products. The filter is offered for a
 * filter result or a section of at least 10 items.
 */
public class FilterableListController extends BaseSearch implements SectionListener {

    /**
     * It is package-private, stays false until the first section reports, and is recomputed on
     * every load.
     */
    boolean filterActive;

    public FilterableListController(Uri uri, NavigationHost host) {
        super(uri, host);
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sections) {
    }

    @Override
    public void onSectionItemsReady(ItemRepository source, List<Item> items) {
        // It is true whenever a filter is set; without a filter, 10 items switch it on and 9 leave
        // it off.
        filterActive = !FilterSet.isEmptyOrNull(filter) || items.size() >= 10;
    }

    @Override
    public void onItemsReady(List<Item> items) {
    }

    @Override
    public boolean isFilterActive() {
        return filterActive;
    }

    @Override
    protected FilterSet createDefaultFilter() {
        // The filter starts as an empty FilterSet, with no theme or exclusions set.
        return new FilterSet();
    }

    @Override
    protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder sortOrder, String keyword) throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        if (FilterSet.isEmptyOrNull(filter)) {
            builder.addSectionWithListener(new BaseProductQuery(), sortOrder, true, this);
        } else {
            // The filter builds its list for getItemClass, so a subclass that overrides
            // getItemClass also changes what the filter yields.
            builder.addSectionWithListener(filter.buildEntityList(getItemClass()), sortOrder, true, this);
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
            // Products are addressed by getId here, not by getKey.
            return UriUtils.offerUri(item.getId());
        }
        return null;
    }
}
