/*
 * Lists one company's products as a single sorted section. createLoader builds a
 * SortedSectionBuilder with one FirmaQuery section for the stored keyword and innovation value,
 * and registers this controller as that section's listener. The three listener callbacks are
 * empty. A product row opens the offer URI of its id.
 */
package app.search2;

import android.net.Uri;

import java.util.List;

import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.query.FirmaQuery;
import app.query.ProductItem;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

/**
 * The products of one company (keyword = the company id); innovation null lists all, true only
 * innovations (flag 1), false only the others.
 */
public class SearchResultController extends BaseSearch implements SectionListener {

    /**
     * Passed unchanged to FirmaQuery on every load and read nowhere else in this class.
     */
    protected final String keyword;
    protected final Boolean innovation;

    public SearchResultController(String keyword, Boolean innovation, Uri uri, NavigationHost host) {
        super(uri, host);
        this.keyword = keyword;
        this.innovation = innovation;
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortOrder, String searchQuery) throws Exception {
        // The filter and searchQuery arguments are ignored; only the sort order handed in by the
        // base class reaches the section.
        return new SortedSectionBuilder(false).addSectionWithListener(
                new FirmaQuery(keyword, innovation), sortOrder, true, this);
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sections) {
    }

    @Override
    public void onSectionItemsReady(ItemRepository source, List<Item> items) {
    }

    @Override
    public void onItemsReady(List<Item> items) {
    }

    @Override
    public Class getItemClass() {
        return ProductItem.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Rows of any other class get no URI (null).
        if (item instanceof ProductItem) {
            return UriUtils.offerUri(item.getId());
        }
        return null;
    }
}
