/*
 * Product list for one company and topic pair. Each load builds one section from FirmaThemeQuery
 * with the filter and keyword unused, and each row opens its offer URI by id.
 */
package app.search2;

import android.net.Uri;

import app.model2.Item;
import app.ordering.SortOrder;
import app.query.FirmaThemeQuery;
import app.query.ProductItem;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SortedSectionBuilder;

/**
 * The products of one company within one topic.
 */
final class PairListController extends BaseSearch {

    private final String companyId;
    private final String themeId;

    public PairListController(String companyId, String themeId, Uri uri, NavigationHost host) {
        super(uri, host);
        this.companyId = companyId;
        this.themeId = themeId;
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortOrder, String keyword) throws Exception {
        // FirmaThemeQuery takes the topic id first and the company id second, the reverse of this
        // constructor's order, so swapping them here would query another pair.
        return new SortedSectionBuilder(false).addSection(new FirmaThemeQuery(themeId, companyId), sortOrder, true);
    }

    @Override
    public Class getItemClass() {
        return ProductItem.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Items that are not products get a null URI.
        if (item instanceof ProductItem) {
            return UriUtils.offerUri(item.getId());
        }
        return null;
    }
}
