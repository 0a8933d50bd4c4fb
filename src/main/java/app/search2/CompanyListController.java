/*
 * Lists one company's press releases. The loader holds a single section fed by a
 * PressInfoByCompanyQuery for the stored company id, limited to 10 rows and grouped by
 * DateSectionLabeler. Each PressInfo row opens its press-info URI. The SectionListener callbacks
 * are empty, so loaded items pass through unchanged.
 */
package app.search2;

import android.net.Uri;

import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.DateSectionLabeler;
import app.ordering.SortOrder;
import app.pressinfo.PressInfo;
import app.pressinfo.PressInfoByCompanyQuery;
import app.search.FilterSet;
import app.util.UriUtils;

import java.util.List;

import sections.SectionBuilderBase;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

final class CompanyListController extends AbstractResultList implements SectionListener {
    private final String companyId;

    public CompanyListController(String companyId, Uri uri, NavigationHost callback) {
        // The CUSTOM order given here is also the only entry getSortOrders returns, so no other
        // order can be chosen.
        super(uri, callback, SortOrder.CUSTOM);

        this.companyId = companyId;
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortMode, String searchPhrase)
            throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        // The 10 is the section limit. The null sits in the slot where EntityListController passes
        // itself.
        builder.addSectionWithLimit(new PressInfoByCompanyQuery(companyId), sortMode,
                10, null, new DateSectionLabeler());

        return builder;
    }

    @Override
    public Uri getRowUri(Item item) {
        if (item instanceof PressInfo) {
            // Only PressInfo rows get a URI, built from the item key rather than the id; any other
            // item yields null.
            return UriUtils.pressInfoUri(item.getKey());
        }
        return null;
    }

    @Override
    public SortOrder[] getSortOrders() {
        return new SortOrder[] { SortOrder.CUSTOM };
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sortSections) {
    }

    @Override
    public void onSectionItemsReady(ItemRepository itemRepository, List<Item> list) {
    }

    @Override
    public void onItemsReady(List<Item> list) {
    }

    @Override
    public Class getItemClass() {
        return PressInfo.class;
    }
}
