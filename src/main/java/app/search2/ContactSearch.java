/*
 * Lists licenses in one sorted section built from a LicenseQuery and registers itself as that
 * section's listener, though every listener callback here is empty. Tapping a license row records
 * a view in analytics and opens a titled item URI.
 */
package app.search2;

import android.net.Uri;

import app.license.License;
import app.license.LicenseQuery;
import app.model2.Item;
import app.model2.ItemRepository;
import app.util.AnalyticsTracker;
import app.util.UriUtils;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;
import app.ordering.SortOrder;
import app.search.FilterSet;

import java.util.List;

class ContactSearch extends AbstractResultList implements SectionListener {
    public ContactSearch(Uri uri, NavigationHost owner) {
        super(uri, owner);
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sections) {

    }

    @Override
    protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder order, String query) throws Exception {
        SortedSectionBuilder builder;
        builder = new SortedSectionBuilder(false);
        // The only section uses the requested sort order and passes this object as its listener.
        builder.addSectionWithListener(new LicenseQuery(), order, true, this);
        return builder;
    }

    @Override
    public void onItemsReady(List<Item> items) {

    }

    @Override
    public void onSectionItemsReady(ItemRepository loader, List<Item> result) {

    }

    @Override
    public Class getItemClass() {
        return License.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Only License rows produce a URI and an analytics view event; any other item gets null
        // with no tracking.
        if (item instanceof License) {
            AnalyticsTracker.getInstance().trackView((License) item);
            return UriUtils.titledItemUri((License) item);
        }
        return null;
    }
}
