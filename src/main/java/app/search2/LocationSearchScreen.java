/*
 * Search screen for note items that builds one section from VehicleQuery, with this screen as
 * listener, and opens each note item's event URI. The constructor passes the tab scheme and
 * Boolean.FALSE on to SearchResultController.
 */
package app.search2;

import android.net.Uri;

import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.util.UriUtils;
import app.vehicles.NoteItem;
import app.vehicles.VehicleQuery;
import sections.SectionBuilderBase;
import sections.SortedSectionBuilder;

public class LocationSearchScreen extends SearchResultController {

    public LocationSearchScreen(String tabScheme, Uri uri, NavigationHost host) {
        super(tabScheme, Boolean.FALSE, uri, host);
    }

    @Override protected SectionBuilderBase createLoader(FilterSet filter,
                                                        SortOrder sortOrder,
                                                        String searchQuery) throws Exception {
        // The keyword field feeds VehicleQuery. The filter argument is not applied here.
        return new SortedSectionBuilder(true).addSectionWithListener(
                new VehicleQuery(keyword), sortOrder, true, this);
    }

    @Override public Class getItemClass() {
        return NoteItem.class;
    }

    @Override public Uri getRowUri(Item item) {
        // Only note items map to a URI, and every other row gives null.
        if (item instanceof NoteItem) {
            return UriUtils.eventUri(item.getId());
        }
        return null;
    }
}
