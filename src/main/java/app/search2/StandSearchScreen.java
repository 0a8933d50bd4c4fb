/*
 * Note item list that loads all notes from NoteListSource when no filter is set, and otherwise the
 * filter's note query, with this screen as section listener. The keyword argument is not used.
 * Each note row opens its event URI, and other rows give null.
 */
package app.search2;

import android.net.Uri;

import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.util.UriUtils;
import app.vehicles.NoteItem;
import app.vehicles.NoteListSource;
import sections.SortedSectionBuilder;

public class StandSearchScreen extends FilterableListController {

    public StandSearchScreen(Uri uri, NavigationHost host) {
        super(uri, host);
    }

    @Override public Class getItemClass() {
        return NoteItem.class;
    }

    @Override protected SortedSectionBuilder createLoader(FilterSet filter,
                                                          SortOrder sortOrder,
                                                          String keyword)
            throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        // FilterSet.isEmptyOrNull covers both a null filter and one without conditions.
        if (FilterSet.isEmptyOrNull(filter)) {
            builder.addSectionWithListener(new NoteListSource(),
                    sortOrder, true, this);
        } else {
            builder.addSectionWithListener(filter.buildEntityList(NoteItem.class), sortOrder,
                    true, this);
        }
        return builder;
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof NoteItem) {
            return UriUtils.eventUri(item.getId());
        }
        return null;
    }
}
