/*
 * Lists companies through a numeric-order sorter and marks each company in a loaded batch: it pins
 * the company, and if flag 256 is absent it adds 256 and 4096. Both search start and the
 * active-filter flag are no-ops here.
 */
package app.search2;

import android.net.Uri;

import app.exhibitor.Company;
import app.lookup.RequestFactory;
import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.search.FilterSet;
import sections.NumericOrderSorter;
import sections.SortedSectionBuilder;

import java.util.List;

public class FilteredResultList extends StandListScreen {
    private boolean suitableOnly;

    public FilteredResultList(Uri uri, NavigationHost host, boolean suitableOnly) {
        super(uri, host);
        this.suitableOnly = suitableOnly;
    }

    protected FilterSet createDefaultFilter() {
        return null;
    }

    /**
     * Ignores filter and text and builds a single section of enabled companies, with suitableOnly
     * passed to the sorter and this object as listener, so onSectionItemsReady receives each
     * batch.
     */
    protected SortedSectionBuilder createLoader(FilterSet params, SortOrder sortOrder, String text) throws Exception{
        SortedSectionBuilder builder = new NumericOrderSorter(suitableOnly);
        builder.addSectionWithListener(RequestFactory.enabledLoaderFor(Company.class), sortOrder, true, this);
        return builder;
    }

    /**
     * The parent handles the batch first; a null batch stops after that, and items that are not
     * companies are left as they are.
     */
    public void onSectionItemsReady(ItemRepository items, List<Item> partialItemlist) {
        super.onSectionItemsReady(items, partialItemlist);
        if (partialItemlist == null) return;
        for (int i=0; i<partialItemlist.size(); i++) {
            Item item = partialItemlist.get(i);
            if (item instanceof Company) {
                Company co = (Company) item;
                co.setPinned(true);
                // flag 256 missing: set it together with flag 4096
                if (!co.hasFlag(256)) {
                    co.addFlag(256);
                    co.addFlag(4096);
                }
            }
        }
    }

    @Override
    public void onSearchStart() {

    }

    public boolean isFilterActive() {
        return false;
    }
}
