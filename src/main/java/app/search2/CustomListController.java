/*
 * Press-info list with a single CUSTOM sort. Every load builds one section from PressInfoQuery,
 * capped at the default limit and labelled by DateSectionLabeler, and each row opens its
 * press-info URI by key.
 */
package app.search2;

import android.net.Uri;

import app.model2.Item;
import app.ordering.DateSectionLabeler;
import app.ordering.SortOrder;
import app.pressinfo.PressInfo;
import app.pressinfo.PressInfoQuery;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SortedSectionBuilder;

/**
 * All press infos, newest first, under date headers.
 */
final class CustomListController extends BaseSearch {

    public CustomListController(Uri uri, NavigationHost host) {
        super(uri, host, SortOrder.CUSTOM);
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortMode, String keyword) throws Exception {
        // The filter and keyword parameters are not used, so every load produces the same section.
        return new SortedSectionBuilder(false).addSectionWithLimit(new PressInfoQuery(), sortMode,
                SectionBuilderBase.DEFAULT_LIMIT, null, new DateSectionLabeler());
    }

    @Override
    public SortOrder[] getSortOrders() {
        // Only CUSTOM is offered, which matches the order given to the base constructor.
        return new SortOrder[]{SortOrder.CUSTOM};
    }

    @Override
    public Class getItemClass() {
        return PressInfo.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Items of any other type get a null URI.
        if (item instanceof PressInfo) {
            return UriUtils.pressInfoUri(item.getKey());
        }
        return null;
    }
}
