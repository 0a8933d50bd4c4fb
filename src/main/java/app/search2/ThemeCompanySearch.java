/*
 * Lists companies for one topic by combining a TopicQuery section with a company section whose
 * source depends on the filter. createLoader saves the chosen sort order and adds both sections to
 * a NumericOrderSorter. When section items arrive, onSectionItemsReady recomputes the offered sort
 * orders, whether filtering is offered and whether text searches span all themes. The next
 * createLoader and createDefaultFilter read those values, so each load's results shape the
 * following load and filter. Menu and row handling open map and space URIs.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import app.api.RouteMapManager;
import app.exhibitor.Company;
import app.exhibitor.CompanyFilterQuery;
import app.exhibitor.IntersectingFirmLoader;
import app.exhibitor.ThemeCompanyQuery;
import app.model2.FilterCondition;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.UriUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import sections.NumericOrderSorter;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ThemeCompanySearch extends BaseEntityController implements SectionListener {
    /**
     * Whether a filter is offered. Only onSectionItemsReady sets it, so it stays false until
     * results arrive.
     */
    private boolean filterActive = false;
    /**
     * Starts with the default order only and is widened once company results arrive.
     */
    private SortOrder[] sortOrders = {AppSettings.defaultSortOrder};

    /**
     * Read once, when the object is constructed.
     */
    private boolean countrySortEnabled = AppSettings.isSortByCountryEnabled();

    public ThemeCompanySearch(Topic topic, Uri uri, NavigationHost owner) {
        super(topic, null, uri, owner, StandListScreen.defaultSortOrder());
    }

    @Override
    protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder order, String query) throws Exception {
        // Topics with flag 8 are never offered HALL_AND_S_ORDER, so a request for it falls back to
        // the default order.
        if (topic.hasFlag(8) && order == SortOrder.HALL_AND_S_ORDER) {
            order = AppSettings.defaultSortOrder;
        }

        // Saved after that fallback, so "lastSortOrder" holds the order actually used.
        SymeVexCFApp.getInstance().putStringPref("lastSortOrder", order.toString());

        SortedSectionBuilder builder;
        TopicQuery loader;

        // searchAllThemes is inherited and set by onSectionItemsReady. Together with a non-empty
        // query, it makes the topic query search by text, passing the topic after resolveRedirect.
        if (searchAllThemes && !TextUtils.isEmpty(query)) {
            loader = new TopicQuery(Company.class, query, TopicQuery.resolveRedirect(topic));
        } else {
            loader = new TopicQuery(topic.getKey(), Company.class);
        }

        builder = new NumericOrderSorter(true);
        // Three cases. A flag-64 topic with a non-empty filter intersects the filter results with
        // the topic's companies. No filter uses the topic's own companies. Any other non-empty
        // filter lists the filter's companies. The topic query section always uses the default
        // order, and the company section uses the requested one.
        if (topic.hasFlag(64) && (filter != null && !filter.isEmpty())) {
            // The cast requires buildEntityList(Company.class) to return a CompanyFilterQuery for
            // this branch.
            CompanyFilterQuery filterLoader = (CompanyFilterQuery) filter.buildEntityList(Company.class);
            ThemeCompanyQuery themeLoader = new ThemeCompanyQuery(topic.getKey());

            builder.addSection(loader, AppSettings.defaultSortOrder, false);
            builder.addSection(new IntersectingFirmLoader(filterLoader, themeLoader), order, true);
        } else if (filter == null || filter.isEmpty()) {
            ThemeCompanyQuery themeFirmLoader = new ThemeCompanyQuery(topic.getKey());

            // Loads the topic's companies synchronously only to decide section order; the same
            // loader instance is then added as a section.
            ArrayList<Item> firmList = themeFirmLoader.loadItems(LoadMode.LIST);
            // the theme's companies go first only if every one of them carries flag 4
            boolean firmlistFirst = false;
            if (firmList != null && !firmList.isEmpty()) {
                firmlistFirst = true;
                for (Item firm : firmList) {
                    if (!((Company) firm).hasFlag(4)) {
                        firmlistFirst = false;
                        break;
                    }
                }
            }

            // For example, three companies that all carry flag 4 put the company section first.
            // One unflagged company, or an empty or null list, keeps the topic query section
            // first.
            if (firmlistFirst) {
                builder.addSectionWithListener(themeFirmLoader, order, true, this);

                builder.addSection(loader, AppSettings.defaultSortOrder, false);
            } else {
                builder.addSection(loader, AppSettings.defaultSortOrder, false);
                builder.addSectionWithListener(themeFirmLoader, order, true, this);
            }
        } else {
            builder.addSection(loader, AppSettings.defaultSortOrder, false);
            builder.addSectionWithListener(filter.buildEntityList(Company.class), order, true, this);
        }

        return builder;
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sections) {

    }

    @Override
    public void onSectionItemsReady(ItemRepository repository, List<Item> items) {
        // Company results means a non-empty ThemeCompanyQuery, or an IntersectingFirmLoader or
        // CompanyFilterQuery even when empty. Anything else, such as an empty theme company list,
        // takes the reset branch.
        if ((repository instanceof ThemeCompanyQuery && !items.isEmpty()) || (repository instanceof IntersectingFirmLoader ||
                repository instanceof CompanyFilterQuery)) {
            // Filtering requires the "filterEnabled" config flag. A theme company list also needs
            // at least 10 items, so 9 companies offer no filter, while the other two sources need
            // no minimum.
            filterActive = SymeVexCFApp.getInstance().getConfig().getBoolean("filterEnabled", false) &&
                    (!(repository instanceof ThemeCompanyQuery) || items.size() >= 10);
            // Flag-8 topics get only the default order, which matches the fallback in
            // createLoader.
            if (topic.hasFlag(8)) {
                sortOrders = new SortOrder[]{AppSettings.defaultSortOrder};
            } else {
                sortOrders = new SortOrder[]{AppSettings.defaultSortOrder, SortOrder.HALL_AND_S_ORDER};
            }

            if (countrySortEnabled) {
                // COUNTRY is appended last, for example giving [default, HALL_AND_S_ORDER,
                // COUNTRY].
                List<SortOrder> list = new ArrayList<>(Arrays.asList(sortOrders));
                list.add(SortOrder.COUNTRY);
                sortOrders = list.toArray(new SortOrder[list.size()]);
            }

            // Company results turn off all-theme search, so the next load queries by topic key.
            this.searchAllThemes = false;
        } else {
            filterActive = false;
            sortOrders = new SortOrder[]{AppSettings.defaultSortOrder};
            // Without company results, all-theme search follows the "searchInAllThemes" config,
            // which defaults to true.
            this.searchAllThemes = SymeVexCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true);
        }
    }

    @Override
    public void onItemsReady(List<Item> items) {

    }

    @Override
    public SortOrder[] getSortOrders() {
        return sortOrders;
    }

    @Override
    protected FilterSet createDefaultFilter() {
        // Returns null while filtering is not offered.
        if (!filterActive) {
            return null;
        }

        FilterSet ret = new FilterSet();

        // Flag-64 topics leave the current theme unset, in line with createLoader intersecting
        // their filter results with the topic's companies.
        if (!topic.hasFlag(64)) {
            ret.setCurrentTheme(topic.getKey());
        }

        // Unless the parent id is "-1", the parent topic is excluded by its filter id, or by its
        // key when the filter id is empty. A parent that fails to load adds no exclusion.
        if (!"-1".equals(topic.getParentId())) {
            Topic parent = new TopicQuery().loadItem(LoadMode.LIST, topic.getParentId());
            if (parent != null) {
                if (TextUtils.isEmpty(parent.getFilterId())) {
                    ret.addExclude(parent.getKey());
                } else {
                    ret.addExclude(parent.getFilterId());
                }
            }
        }

        if (SymeVexCFApp.getInstance().hasNewsEnabled()) {
            // The PLZ column filter is added only when news is enabled and uses MatchType.PRAFIX;
            // the STADT filter is always added and uses INNER.
            ret.addColFilter(R.string.plz_text, new FilterCondition("FIRMEN", "PLZ", "", FilterCondition.MatchType.PRAFIX));
        }
        ret.addColFilter(R.string.city_text, new FilterCondition("FIRMEN", "STADT", "", FilterCondition.MatchType.INNER));

        return ret;
    }

    @Override
    public boolean isFilterActive() {
        return filterActive;
    }

    @Override
    public Uri getItemUri(int id) {
        // Only the show-on-map menu id yields a URI, built from the route map's root node id and
        // this topic's title and key.
        switch (id) {
            case R.id.custom_menu_themes_companies_show_on_map: {
                return UriUtils.themedUri(RouteMapManager.getInstance().getRootNode().getId(), topic.getTitle(), topic.getKey());
            }
            default:
                return null;
        }
    }

    @Override
    public Class getItemClass() {
        return Company.class;
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
        // Flag 1 decides whether the map action shows. If the item does not exist yet, it is
        // created with an icon and the always-show action; otherwise its visibility is just
        // toggled.
        boolean hasRouteMapEntry = topic.hasFlag(1);
        MenuItem item = menu.findItem(R.id.custom_menu_themes_companies_show_on_map);

        if (hasRouteMapEntry) {
            if (item != null) {
                item.setVisible(true);
            } else {
                item = menu.add(0, R.id.custom_menu_themes_companies_show_on_map, 0, R.string.view_on_map_text);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.navbarmap);
                item.setVisible(true);
            }
        } else if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public Uri getRowUri(Item item) {
        // Topic rows open a space URI from their key and title text, company rows from their key,
        // and any other item gets null.
        if (item instanceof Topic) {
            Topic topic = (Topic) item;
            return UriUtils.openSpaceUri(topic.getKey(), topic.getTitleText());
        } else if (item instanceof Company) {
            return UriUtils.spaceUri(item.getKey());
        }

        return null;
    }
}
