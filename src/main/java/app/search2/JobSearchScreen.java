/*
 * Job search that loads either all jobs or the jobs matching a filter, and decides from its
 * section callbacks whether the filter control is active. The default filter offers a single
 * location condition. createLoader registers this screen as listener, so onSectionItemsReady sets
 * filterActive after each section load and isFilterActive reports it. Each Job row opens the
 * detail URI for its key.
 */
package app.search2;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.List;

import app.jobs.Job;
import app.jobs.JobQueryBase;
import app.jobs.JobsByFilterQuery;
import app.model2.FilterCondition;
import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

class JobSearchScreen extends BaseSearch implements SectionListener {
    /**
     * This stays false, the field default, until the first section has loaded.
     */
    boolean filterActive;

    public JobSearchScreen(Uri uri, NavigationHost host) {
        super(uri, host);
    }

    @Override public void onSectionsPrepared(List<SortSection> sections) { }

    @Override public void onSectionItemsReady(ItemRepository query,
                                              List<Item> sectionItems) {
        // The filter is active when the section came from a filter query or holds at least 10
        // items. For example, 9 unfiltered jobs leave it false, while 10 turn it on.
        filterActive = (query instanceof JobsByFilterQuery)
                || (sectionItems.size() >= 10);
    }

    @Override public void onItemsReady(List<Item> items) { }

    @Override public boolean isFilterActive() {
        return filterActive;
    }

    @Override protected FilterSet createDefaultFilter() {
        FilterSet filter = new FilterSet();
        // location
        FilterCondition condition = new FilterCondition("JOBS", "ORT", "",
                FilterCondition.MatchType.INNER);
        // The one condition matches the JOBS table's ORT column with INNER matching and an empty
        // starting value.
        filter.addColFilter(R.string.job_filter_location_text, condition);
        return filter;
    }

    @Override protected SortedSectionBuilder createLoader(FilterSet filter,
                                                          SortOrder sortOrder,
                                                          String keyword)
            throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);

        // With no filter, all jobs come from JobQueryBase, and otherwise the filter builds the Job
        // repository. The keyword argument is not used.
        if (FilterSet.isEmptyOrNull(filter)) {
            builder.addSectionWithListener(new JobQueryBase(), sortOrder, true, this);
        } else {
            builder.addSectionWithListener(filter.buildEntityList(Job.class), sortOrder,
                    true, this);
        }
        return builder;
    }

    @Override public Class getItemClass() {
        return Job.class;
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof Job) {
            return UriUtils.speakerDetailUri(item.getKey());
        }
        // Rows of any other type give null.
        return null;
    }

}
