/*
 * Lists the companies of one stand, whose id is taken from the screen's URI. createLoader builds a
 * single sorted section from LicenseCompanyQuery for that id and ignores the filter and keyword.
 * getSortOrders adds a country order only when AppSettings enables it, and each Company row opens
 * the space URI for its key.
 */
package app.search2;

import android.net.Uri;

import app.exhibitor.Company;
import app.exhibitor.LicenseCompanyQuery;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.util.FragmentRouter;
import app.util.UriUtils;
import sections.SortedSectionBuilder;

final class ExhibitorScreen extends AbstractResultList {
    final String standId;

    public ExhibitorScreen(Uri uri, NavigationHost host) {
        super(uri, host);
        // The id is read once at construction, so every reload of this screen queries the same
        // stand.
        standId = FragmentRouter.getId(uri);
    }

    @Override protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder sortOrder,
                                                          String keyword) throws Exception {
        return new SortedSectionBuilder(false)
                .addSection(new LicenseCompanyQuery(standId), sortOrder, true);
    }

    @Override public SortOrder[] getSortOrders() {
        // The setting is checked on each call, so a change takes effect the next time the orders
        // are requested.
        if (AppSettings.isSortByCountryEnabled()) {
            return new SortOrder[]{AppSettings.defaultSortOrder,
                    SortOrder.HALL_AND_S_ORDER, SortOrder.COUNTRY};
        } else {
            return new SortOrder[]{AppSettings.defaultSortOrder,
                                   SortOrder.HALL_AND_S_ORDER};
        }
    }

    @Override public Class getItemClass() {
        return Company.class;
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof Company) {
            return UriUtils.spaceUri(item.getKey());
        }
        // Rows of any other type give null.
        return null;
    }

}
