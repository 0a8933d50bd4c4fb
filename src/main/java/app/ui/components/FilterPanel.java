/*
 * Offers theme rows for filtering a list. rebuild builds an adapter, the inherited one when no
 * theme is set, otherwise one section from a TopicQuery on the theme's id, and installs it from a
 * posted runnable. refresh keeps the adapter and only re-reads the checked themes and redraws
 * them. The theme must be set before rebuild for it to count. Until the first posted swap runs,
 * getCount reports 0.
 */
package app.ui.components;

import android.content.Context;

import app.adapter.BaseRowAdapter;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.topics.Topic;
import app.topics.TopicQuery;

import sections.SortedSectionBuilder;

/**
 * The side filter of the entity lists (drawer of EntityListFragment): the theme filter panel,
 * built empty and filled from the list's filter and, when the list belongs to a theme, with that
 * theme's sub-themes only.
 */
public class FilterPanel extends ThemeFilterView {

    /**
     * Null until setTheme is called; it is read only when createAdapter runs.
     */
    private Topic theme;

    public FilterPanel(Context context) {
        super(context);
        themeFilter = new FilterSet();
        initViews(context);
    }

    /**
     * Number of rows (themes and their section titles) the panel offers.
     */
    public int getCount() {
        return themeAdapter != null ? themeAdapter.getCount() : 0;
    }

    /**
     * Re-reads the checked themes from the current filter and redraws the rows.
     */
    public void refresh() {
        rebuildSelectedThemes();
        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The theme whose sub-themes are offered; null offers the configured root themes.
     */
    public void setTheme(Topic theme) {
        this.theme = theme;
    }

    /**
     * Builds the rows for the current filter and theme (may run off the UI thread; the list is
     * swapped on the UI thread).
     */
    public void rebuild() {
        // The adapter is built on the calling thread and only the assignment and setAdapter are
        // posted, so getCount still sees the old adapter until the post runs.
        final BaseRowAdapter adapter = createAdapter();
        post(() -> {
            themeAdapter = adapter;
            themeList.setAdapter(adapter);
        });
    }

    @Override
    protected BaseRowAdapter createAdapter() {
        // With no theme, the inherited rows are used unchanged.
        if (theme == null) {
            return super.createAdapter();
        }
        SortedSectionBuilder sectionBuilder = new SortedSectionBuilder(true);
        try {
            try {
            sectionBuilder.addSectionWithLimit(new TopicQuery(theme.getId()), SortOrder.NONE, 0, this, new ThemeSectionCallbacks());
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        BaseRowAdapter adapter = sectionBuilder.createAdapter(new ThemeListAdapter());
        rebuildSelectedThemes();
        return adapter;
    }
}
