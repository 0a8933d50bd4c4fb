/*
 * Company list that URI parameters can narrow to given stands or exhibitors. It remembers the last
 * chosen sort order in preferences. createLoader saves the order and loads either the filtered
 * companies or FirmListQuery for the URI ids into a NumericOrderSorter, and as section listener
 * the screen tracks whether the filter should be active. When exactly one stand is given and map
 * routing is enabled, GuideListAdapter calls onItemBound, which wires row clicks to
 * RouteMapManager.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.List;

import app.api.RouteMapManager;
import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import app.exhibitor.ThemeCompanyQuery;
import app.listitem.BaseItemAdapter;
import app.listitem.CompanyViewHolder;
import app.listitem.GuideListAdapter;
import app.listitem.ItemTypeHandler;
import app.listitem.ItemViewHolder;
import app.model2.FilterCondition;
import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.UriUtils;
import sections.NumericOrderSorter;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

class StandListScreen extends BaseSearch
        implements SectionListener, ItemTypeHandler.OnItemBoundListener {
    final String[] atStandIds;
    final String[] exhibitorIds;
    private boolean sortWithCountry;

    boolean filterActive;

    public StandListScreen(Uri uri, NavigationHost host) {
        // The order comes from a static method because the super call must come first and cannot
        // use instance state.
        super(uri, host, defaultSortOrder());
        String atStandParam = uri.getQueryParameter("atStand");
        if (!TextUtils.isEmpty(atStandParam)) {
            atStandIds = atStandParam.split("\u2028");
        } else {
            atStandIds = null;
        }
        exhibitorIds = UriUtils.getIds(uri);
        // The setting is read once, so later changes do not affect this screen's sort choices.
        sortWithCountry = AppSettings.isSortByCountryEnabled();
        filterActive = false;
    }

    public static SortOrder defaultSortOrder() {
        // An empty or missing preference, or any exception thrown by SortOrder.parse, falls back
        // to AppSettings.defaultSortOrder.
        String last = SymeVexCFApp.getInstance().getStringPrefsDefault(
                "lastSortOrder", "");
        if (!TextUtils.isEmpty(last)) {
            try {
                return SortOrder.parse(last, SortOrder.HALL_AND_S_ORDER);
            } catch (Exception e) {
                return AppSettings.defaultSortOrder;
            }
        } else {
            return AppSettings.defaultSortOrder;
        }
    }

    @Override public void onSearchStart() {
        // The list view is tracked only when neither stand ids nor exhibitor ids narrow the list.
        if(exhibitorIds == null && atStandIds == null){
			AnalyticsTracker.getInstance().trackList(getItemClass());
		}
	}

    @Override
    protected ItemTypeHandler createDisplayer() {
        // The routing adapter is used only for exactly one stand, because the click handlers in
        // onItemBound read atStandIds[0].
        if (atStandIds != null && atStandIds.length == 1
                && AppSettings.isMapRoutingEnabled()) {
            BaseItemAdapter displayer = new GuideListAdapter();
            displayer.setOnItemBoundListener(this);
            return displayer;
        } else {
            return super.createDisplayer();
        }
    }

    @Override protected FilterSet createDefaultFilter() {
        FilterSet filter = new FilterSet();
        // plz
        if (SymeVexCFApp.getInstance().hasNewsEnabled()) {
            // The postcode prefix condition is added only when news is enabled, while the city
            // condition below is always added.
            FilterCondition condition = new FilterCondition("FIRMEN", "PLZ", "",
                    FilterCondition.MatchType.PRAFIX);
            filter.addColFilter(R.string.plz_text, condition);
        }
        // city
        FilterCondition condition = new FilterCondition("FIRMEN", "STADT", "",
                FilterCondition.MatchType.INNER);
        filter.addColFilter(R.string.city_text, condition);

        return filter;
    }

    @Override protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder sortOrder,
                                                          String keyword) throws Exception {
        // The order is stored before loading, so the next StandListScreen starts with it through
        // defaultSortOrder.
        SymeVexCFApp.getInstance().putStringPref(
                "lastSortOrder", sortOrder.toString());
        SortedSectionBuilder builder = new NumericOrderSorter(false);
        // A non-empty filter takes precedence over the URI ids. Otherwise FirmListQuery gets null
        // followed by the stand ids and the exhibitor ids, and either of those may be null.
        if (filter != null && !filter.isEmpty()) {
            builder.addSectionWithListener(filter.buildEntityList(Company.class), sortOrder,
                    true, this);
        } else {
            builder.addSectionWithListener(new FirmListQuery(null, atStandIds, exhibitorIds),
                    sortOrder, true, this);
        }
        return builder;
    }

    @Override public Class getItemClass() {
        return Company.class;
    }

    @Override public void onSectionsPrepared(List<SortSection> sections) { }

    @Override public void onSectionItemsReady(ItemRepository query,
                                              List<Item> sectionItems) {
        // The filter becomes active for a ThemeCompanyQuery section or for any section with at
        // least 10 items.
        filterActive = (query instanceof ThemeCompanyQuery)
                || (sectionItems.size() >= 10);
    }

    @Override public void onItemsReady(List<Item> items) {
    }

    @Override public boolean isFilterActive() {
        // The config flag "filterEnabled" (default false) must also be set, so without it the
        // filter is never reported active.
        return SymeVexCFApp.getInstance().getConfig()
                .getBoolean("filterEnabled", false) && filterActive;
    }

    @Override public SortOrder[] getSortOrders() {
        // When stand ids narrow the list, only the default order is offered, whatever the country
        // setting.
        if (atStandIds != null && atStandIds.length > 0) {
            return new SortOrder[]{AppSettings.defaultSortOrder};
        }
        if (sortWithCountry) {
            return new SortOrder[]{AppSettings.defaultSortOrder,
                    SortOrder.HALL_AND_S_ORDER, SortOrder.COUNTRY};
        } else {
            return new SortOrder[]{AppSettings.defaultSortOrder,
                                   SortOrder.HALL_AND_S_ORDER};
        }
    }

    @Override public void onItemBound(ItemViewHolder holder, View view, final Item item) {
        // Only company rows get routing handlers.
        if (holder instanceof CompanyViewHolder) {
            CompanyViewHolder companyHolder = (CompanyViewHolder) holder;
            companyHolder.setPlaceholders(R.drawable.routing_destination,
                                          R.drawable.routing_start);
            companyHolder.getNavImage().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Company itemEvent = (Company) item;
					// Any existing route is cleared before navigating to the single stand. Then
					// the bookmark of the map's root node opens, titled with the company.
					if (RouteMapManager.getInstance().hasRoute()) {
						RouteMapManager.getInstance().resetRoute();
					}
					// atStandIds holds exactly one id here, because createDisplayer installs this
					// listener only in that case.
					RouteMapManager.getInstance().navigateTo(atStandIds[0]);
					StandListScreen.this.callback
							.getResultHandler()
							.openUri(UriUtils.bookmarkUri(RouteMapManager
									.getInstance().getRootNode().getId(),
									itemEvent.getTitle()));
				}
			});
            companyHolder.getLogoView().setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Company itemEvent = (Company)item;
					// The logo click marks the route stale and selects the stand as a point for
					// this company, instead of resetting the route and navigating.
					RouteMapManager.getInstance().markRouteStale();
					RouteMapManager.getInstance().selectPoint(atStandIds[0], itemEvent);
					StandListScreen.this.callback
                    .getResultHandler()
                    .openUri(UriUtils.bookmarkUri(
                            RouteMapManager.getInstance().getRootNode().getId(),
                            itemEvent.getTitle()));
				}});
        }
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof Company) {
            return UriUtils.spaceUri(item.getKey());
        }
        // Rows of any other type give null.
        return null;
    }

}
