/*
 * Product list for the hall given at construction. Each load builds one section from HallQuery,
 * ignoring the filter and keyword, and each row opens the product's offer URI by id.
 */
package app.search2;

import android.net.Uri;

import app.model2.Item;
import app.ordering.SortOrder;
import app.query.HallQuery;
import app.query.ProductItem;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SortedSectionBuilder;

/**
 * The products shown in one hall (the "innovationHall" parameter).
 */
final class KeywordListController extends BaseSearch {

    private final String hall;

    public KeywordListController(String hall, Uri uri, NavigationHost host) {
        super(uri, host);
        this.hall = hall;
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortOrder, String keyword) throws Exception {
        // The filter and keyword are not passed on, so the list cannot be narrowed.
        return new SortedSectionBuilder(false).addSection(new HallQuery(hall), sortOrder, true);
    }

    @Override
    public Class getItemClass() {
        return ProductItem.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Rows that are not ProductItem get a null URI.
        if (item instanceof ProductItem) {
            return UriUtils.offerUri(item.getId());
        }
        return null;
    }
}
