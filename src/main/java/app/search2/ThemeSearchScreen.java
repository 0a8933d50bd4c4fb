/*
 * Job list inside a topic, shown as a section of sub-topics followed by the jobs of that topic or
 * of the active filter. The default filter records the current theme and excludes the parent
 * topic. onSectionItemsReady sets searchAllThemes and filterEnabled from the loaded section, so
 * the next createLoader may search sub-topics across all themes by keyword. Job rows open the job
 * detail, and topic rows open the exhibitor page for that topic.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.List;

import app.jobs.Job;
import app.jobs.JobsByThemaQuery;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.UriUtils;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

final class ThemeSearchScreen extends BaseEntityController
        implements SectionListener {
    /**
     * isFilterActive reports this value, and it stays false until the first section has loaded.
     */
    private boolean filterEnabled = false;

    public ThemeSearchScreen(Topic topic, Uri uri, NavigationHost host) {
        super(topic, uri, host);
    }

    @Override public void onSectionsPrepared(List<SortSection> list) {
    }

    @Override public void onSectionItemsReady(ItemRepository query,
                                              List<Item> sectionItems) {
        if (query instanceof JobsByThemaQuery) {
            // For the theme's own job query, cross-theme search turns on only when the theme has
            // no jobs and "searchInAllThemes" (default true) allows it. The filter turns on only
            // with "filterEnabled" and at least 10 jobs. For example, 0 jobs enable cross-theme
            // search and leave the filter off.
            searchAllThemes = sectionItems.isEmpty()
                    && SymeVexCFApp.getInstance().getConfig()
                    .getBoolean("searchInAllThemes", true);
            filterEnabled = SymeVexCFApp.getInstance().getConfig()
                    .getBoolean("filterEnabled", false)
                    && sectionItems.size() >= 10;
        } else {
            // Any other section, such as a filtered job list, turns cross-theme search off, and
            // the filter then follows the config flag alone.
            searchAllThemes = false;
            filterEnabled = SymeVexCFApp.getInstance().getConfig()
                    .getBoolean("filterEnabled", false);
        }
    }

    @Override public void onItemsReady(List<Item> items) {
    }

    @Override public boolean isFilterActive() {
        return filterEnabled;
    }

    @Override protected FilterSet createDefaultFilter() {
        FilterSet filter = new FilterSet();

        filter.setCurrentTheme(topic.getKey());
        // current filter
        // -->exclude parent filter
        if (!"-1".equals(topic.getParentId())) {
            Topic parent = new TopicQuery().loadItem(LoadMode.LIST, topic.getParentId());
            if (parent != null) {
                // The parent's filter id is excluded when it is set, and otherwise its key. A
                // parent that TopicQuery does not find adds no exclusion.
                if (TextUtils.isEmpty(parent.getFilterId())) {
                    filter.addExclude(parent.getKey());
                } else {
                    filter.addExclude(parent.getFilterId());
                }
            }
        }
        return filter;
    }

    @Override protected SortedSectionBuilder createLoader(FilterSet filter,
                                                          SortOrder sortOrder,
                                                          String keyword)
            throws Exception {

        TopicQuery subItemQuery;

        // Without a keyword the sub-topics are the topic's direct children, even when cross-theme
        // search is on.
        if (searchAllThemes && !TextUtils.isEmpty(keyword)) {
            subItemQuery = new TopicQuery(Job.class, keyword,
                    TopicQuery.resolveRedirect(topic));
        } else {
            subItemQuery = new TopicQuery(topic.getId(), Job.class);
        }

        // The sub-topic section uses the default order with false, and only the job section below
        // reports to this screen as listener.
        SortedSectionBuilder builder = new SortedSectionBuilder(true)
                .addSection(subItemQuery, AppSettings.defaultSortOrder, false);
        if (!FilterSet.isEmptyOrNull(filter)) {
            builder.addSectionWithListener(filter.buildEntityList(Job.class), sortOrder,
                    true, this);
        } else {
            // With no filter, the jobs come from the topic's key, and that query's result sets
            // searchAllThemes for the next load.
            builder.addSectionWithListener(new JobsByThemaQuery(topic.getKey()),
                    sortOrder, true, this);
        }
        return builder;
    }

    @Override public Class getItemClass() {
        return Job.class;
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof Job) {
            return UriUtils.speakerDetailUri(item.getId());
        } else if (item instanceof Topic) {
            Topic t = (Topic) item;
            return UriUtils.openExhibitorUri(t.getId(), t.getTitleText());
        }
        return null;
    }
}
