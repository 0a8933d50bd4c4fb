/*
 * Lists note items under a topic, as a section of sub-topics followed by a section of note items.
 * The note items come from the active filter or, without one, from the topic's vehicle query. When
 * searchAllThemes is set and search text is present, sub-topics are found by that text from the
 * redirect-resolved topic instead of as the topic's own children. Note rows open an event URI, and
 * topic rows open an event URI built from the topic's id and title.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;

import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.UriUtils;
import app.vehicles.NoteItem;
import app.vehicles.ThemeVehicleQuery;
import sections.SortedSectionBuilder;

public class LocationListScreen extends SearchListController2 {

    public LocationListScreen(Topic topic, Uri uri, NavigationHost host) {
        super(topic, uri, host);
    }

    @Override protected SortedSectionBuilder createLoader(FilterSet filter,
                                                          SortOrder sortOrder,
                                                          String searchQuery)
            throws Exception {

        TopicQuery subItemQuery;
        // Both conditions must hold, so an empty search text falls back to the topic's direct
        // children even when searchAllThemes is set.
        if (searchAllThemes && !TextUtils.isEmpty(searchQuery)) {
            subItemQuery = new TopicQuery(NoteItem.class, searchQuery,
                    TopicQuery.resolveRedirect(topic));
        } else {
            subItemQuery = new TopicQuery(topic.getId(), NoteItem.class);
        }
        // The sub-topic section always uses the default sort order with false, while only the main
        // section uses the chosen order and reports to this screen as listener.
        SortedSectionBuilder builder = new SortedSectionBuilder(true)
                .addSection(subItemQuery, AppSettings.defaultSortOrder, false);
        if (!FilterSet.isEmptyOrNull(filter)) {
            builder.addSectionWithListener(filter.buildEntityList(NoteItem.class), sortOrder,
                    true, this);
        } else {
            builder.addSectionWithListener(new ThemeVehicleQuery(topic.getId()), sortOrder,
                    true, this);
        }
        return builder;
    }

    @Override public Class getItemClass() {
        return NoteItem.class;
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof NoteItem) {
            return UriUtils.eventUri(item.getId());
        } else if (item instanceof Topic) {
            Topic t = (Topic) item;
            return UriUtils.openEventUri(t.getId(), t.getTitleText());
        }
        return null;
    }
}
