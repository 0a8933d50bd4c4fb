/*
 * Lists every brand from BrandQuery in one section and ignores the filter and keyword. The screen
 * has no default filter and no alphabetical filter. Each Brand row opens the profile URI for its
 * key, and other rows give null.
 */
package app.search2;

import android.net.Uri;

import app.model.brand.Brand;
import app.model.brand.BrandQuery;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SortedSectionBuilder;

final class MapScreen extends BaseSearch {

    public MapScreen(Uri uri, NavigationHost host) {
        super(uri, host);
    }

    @Override protected FilterSet createDefaultFilter() {
        // Null here means this screen supplies no default filter.
        return null;
    }

    @Override protected boolean supportsAlphaFilter() {
        return false;
    }

    @Override
    protected SortedSectionBuilder createLoader(FilterSet filter,
                                                SortOrder sortOrder, String keyword)
            throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        builder.addSection(new BrandQuery(), sortOrder, true);
        return builder;
    }

    @Override public Class getItemClass() {
        return Brand.class;
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof Brand) {
            return UriUtils.profileUri(item.getKey());
        }
        return null;
    }

}
