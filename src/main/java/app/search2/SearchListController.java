/*
 * Builds a topic's result page. With no filter, createLoader adds a topic section plus one section
 * per content type the topic carries; with a filter, it adds only the filtered list. Once loaded,
 * onSectionsPrepared sets sort mode, limit and labeler on each section. When exactly one section
 * has items, it narrows the page to that entity, which can create a FilterSet for large company or
 * talk lists. That filter, entityTypes and singleEntityClass are shared state, later read by
 * createDefaultFilter, getSortOrders, getItemClass and the saved state.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.model2.FilterCondition;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.favourites.EntityType;
import app.exhibitor.Company;
import app.exhibitor.CompanyFilterQuery;
import app.exhibitor.IntersectingFirmLoader;
import app.exhibitor.ThemeCompanyQuery;
import app.jobs.JobsByThemaQuery;
import app.lecture.Talk;
import app.lecture.TalksByThemeQuery;
import app.lecture.TalksIntersectQuery;
import app.query.ProductItem;
import app.query.ThemeQuery;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.UriUtils;
import app.vehicles.NoteItem;
import app.vehicles.ThemeVehicleQuery;

import sections.SectionBuilderBase;
import sections.SectionListener;
import sections.SimpleSectionBuilder;
import sections.SortSection;

class SearchListController extends BaseEntityController implements SectionListener, HasFlag {
    /**
     * Set to true by onSectionItemsReady when a Talk with a positive participant maximum arrives,
     * and reported by isFlagged.
     */
    private boolean highlightFound;
    /**
     * Built when a single company or talk section holds at least 10 items. It is cleared when
     * several sections have items.
     */
    FilterSet filter = null;
    /**
     * Starts as NONE alone and is replaced when a single section is narrowed.
     */
    SortOrder[] entityTypes;
    /**
     * Set only for single Company or Talk pages. While it is null, getItemClass reports Topic.
     */
    Class singleEntityClass = null;

    public SearchListController(Topic topicDetail, Uri uri, NavigationHost callback) {
        super(topicDetail, null, uri, callback, SortOrder.NONE);
        entityTypes = new SortOrder[] { SortOrder.NONE };
        this.singleEntityClass = null;
    }

    /**
     * This baseline runs on every section, empty or not, before any narrowing. Topics, companies
     * and products get the app default order with no limit; talks get CUSTOM with a time labeler.
     * Sections of other classes are left untouched.
     */
    private void configureEntry(SortSection entry) {
        if (Topic.class.equals(entry.getSource().getEntityClass())) {
            entry.setSortMode(AppSettings.defaultSortOrder);
            entry.setLimit(SectionBuilderBase.UNSET_LIMIT);
        } else if (Company.class.equals(entry.getSource().getEntityClass())) {
            entry.setSortMode(AppSettings.defaultSortOrder);
            entry.setLimit(SectionBuilderBase.UNSET_LIMIT);
        } else if (ProductItem.class.equals(entry.getSource().getEntityClass())) {
            entry.setSortMode(AppSettings.defaultSortOrder);
            entry.setLimit(SectionBuilderBase.UNSET_LIMIT);
        } else if (Talk.class.equals(entry.getSource().getEntityClass())) {
            entry.setSortMode(SortOrder.CUSTOM);
            entry.setLimit(SectionBuilderBase.UNSET_LIMIT);
            entry.setLabeler(new TimeSectionLabeler(false));
        }
    }

    private void configureCompanyFilter(SortSection entry) {
        singleEntityClass = Company.class;
        // sortMode is the inherited field, still NONE from the constructor on first use. Writing
        // it back keeps the chosen order on later passes.
        if (sortMode == SortOrder.NONE) {
            sortMode = StandListScreen.defaultSortOrder();
        }
        entry.setSortMode(sortMode);
        entry.setLimit(SectionBuilderBase.DEFAULT_LIMIT);
        // The single company list gets the default limit, and the user may switch between the app
        // default order and HALL_AND_S_ORDER.
        entityTypes = new SortOrder[] { AppSettings.defaultSortOrder, SortOrder.HALL_AND_S_ORDER };

        // only show additional filter conditions if the company list is large enough
        if (entry.getItems().size() >= 10) {
            filter = new FilterSet();
            // Flag 64 is the same topic flag createLoader checks before intersecting filtered
            // companies with the theme.
            if (!topic.hasFlag(64)) {
                filter.setCurrentTheme(topic.getKey());
            }
            // A parent id of "-1" skips the parent lookup. Otherwise the parent is excluded by its
            // filter id, or by its key when it has none.
            if (!"-1".equals(topic.getParentId())) {
                Topic parentTopic =
                        new TopicQuery().loadItem(LoadMode.LIST, topic.getParentId());
                if (parentTopic != null) {
                    // exclude parent topic or its filter id if available
                    if (TextUtils.isEmpty(parentTopic.getFilterId())) {
                        filter.addExclude(parentTopic.getKey());
                    } else {
                        filter.addExclude(parentTopic.getFilterId());
                    }
                }
            }
            // The PLZ column filter (PRAFIX match) is added only when news is enabled. The STADT
            // filter (INNER match) is always added.
            if (SymeVexCFApp.getInstance().hasNewsEnabled()) {
                filter.addColFilter(R.string.plz_text, new FilterCondition("FIRMEN", "PLZ", "",
                        FilterCondition.MatchType.PRAFIX));
            }
            filter.addColFilter(R.string.city_text, new FilterCondition("FIRMEN", "STADT", "",
                    FilterCondition.MatchType.INNER));
        } else if (!(entry.getSource() instanceof CompanyFilterQuery)) {
            filter = null;
        }
    }

    /**
     * Topics and products get one sort order and no filter; topics have no limit and products the
     * default limit. Companies and talks are handed to their own builders. Other classes leave
     * filter, entityTypes and singleEntityClass unchanged.
     */
    private void configureSingleEntity(SortSection entry) {
        if (Topic.class.equals(entry.getSource().getEntityClass())) {
            // This local sortMode shadows the inherited field, so the field keeps its value here.
            SortOrder sortMode = AppSettings.defaultSortOrder;
            entry.setSortMode(sortMode);
            entry.setLimit(SectionBuilderBase.UNSET_LIMIT);
            filter = null;
            entityTypes = new SortOrder[] { sortMode };
        } else if (ProductItem.class.equals(entry.getSource().getEntityClass())) {
            SortOrder sortMode = AppSettings.defaultSortOrder;
            entry.setSortMode(sortMode);
            entry.setLimit(SectionBuilderBase.DEFAULT_LIMIT);
            filter = null;
            entityTypes = new SortOrder[] { sortMode };
        } else if (Company.class.equals(entry.getSource().getEntityClass())) {
            configureCompanyFilter(entry);
        } else if (Talk.class.equals(entry.getSource().getEntityClass())) {
            configureCustomEntity(entry);
        }
    }

    /**
     * Follows the company pattern for talks: CUSTOM order with time labels, the default limit, and
     * a filter only from 10 talks up. Unlike the company case, the current theme is always set.
     */
    private void configureCustomEntity(SortSection entry) {
        singleEntityClass = Talk.class;
        SortOrder sortMode = SortOrder.CUSTOM;
        entry.setSortMode(sortMode);
        entry.setLabeler(new TimeSectionLabeler(false));
        entry.setLimit(SectionBuilderBase.DEFAULT_LIMIT);
        entityTypes = new SortOrder[] { sortMode };

        // only show additional filter conditions if the event list is large enough
        if (entry.getItems().size() >= 10) {
            filter = new FilterSet();
            filter.setCurrentTheme(topic.getKey());
            if (!"-1".equals(topic.getParentId())) {
                Topic parentTopic = new TopicQuery().loadItem(LoadMode.LIST, topic.getParentId());
                if (parentTopic != null) {
                    // exclude parent topic or its filter id if available
                    if (TextUtils.isEmpty(parentTopic.getFilterId())) {
                        filter.addExclude(parentTopic.getKey());
                    } else {
                        filter.addExclude(parentTopic.getFilterId());
                    }
                }
            }
            int textId = R.string.talk_venue_text;
            filter.addColFilter(textId, new FilterCondition("VORTRAEGE", "ORT", "",
                    FilterCondition.MatchType.INNER));
        } else if (!(entry.getSource() instanceof TalksIntersectQuery)) {
            filter = null;
        }
    }

    @Override
    public void onSectionsPrepared(List<SortSection> list) {
        // check whether only one section has contents
        int occupied = 0;
        for (SortSection entry : list) {
            if (!entry.getItems().isEmpty()) {
                ++occupied;
            }

            configureEntry(entry);
        }
        // Example: sections Topic (0 items), Company (15) and Talk (0) give occupied 1, so Company
        // is narrowed and, since 15 ≥ 10, gets a filter. With two non-empty sections, filter and
        // singleEntityClass are cleared, while entityTypes keeps its last value.
        if (occupied == 1) {
            SortSection only = null;
            // retrieve the only section with contents and analyze
            for (SortSection entry : list) {
                if (!entry.getItems().isEmpty()) {
                    only = entry;
                    break;
                }
            }

            configureSingleEntity(only);
            return;
        }
        filter = null;
        singleEntityClass = null;
    }

    @Override
    public void onSectionItemsReady(ItemRepository itemRepository, List<Item> items) {
        // A TopicQuery section resets searchAllThemes from the "searchInAllThemes" config (default
        // true). Any other section that returns items turns it off, and an empty one changes
        // nothing.
        if (itemRepository instanceof TopicQuery) {
            searchAllThemes = SymeVexCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true);
        } else if (!items.isEmpty()) {
            searchAllThemes = false;
        }

        // Stops at the first Talk whose participant maximum is positive.
        for (Item item : items) {
            if (item instanceof Talk) {
                if (((Talk)item).getMaxParticipants() > 0) {
                    this.highlightFound = true;
                    return;
                }
            }
        }
    }

    @Override
    protected void writeState(JSONObject state) throws JSONException {
        super.writeState(state);
        // Only a narrowed page stores its entity, as an EntityType name that readState maps back
        // to a class.
        if (singleEntityClass != null) {
            state.put("singleEntity", EntityType.fromClass(singleEntityClass).toString());
        }
    }

    @Override
    protected void readState(JSONObject state) {
        super.readState(state);
        // A missing key gives null and leaves singleEntityClass as it is.
        String name = state.optString("singleEntity", null);
        if (name != null) {
            this.singleEntityClass = EntityType.fromName(name).getEntityClass();
        }
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortMode,
            String searchPhrase) {
        SimpleSectionBuilder builder = new SimpleSectionBuilder(true, this);
        // The parameter shadows the field. A non-null, non-empty filter replaces all topic-based
        // sections with the filtered list.
        if (filter != null && !filter.isEmpty()) {
            // For a flag-64 topic filtered on companies, the topic section is added first. It is
            // followed by the filter's CompanyFilterQuery intersected with the theme's companies.
            if (topic.hasFlag(64) &&
                    filter.getEntityClass() == Company.class) {
                CompanyFilterQuery baseQuery =
                        (CompanyFilterQuery)filter.buildEntityList(Company.class);
                ThemeCompanyQuery companyQuery = new ThemeCompanyQuery(topic.getId());

                builder.addSection(new TopicQuery(topic.getId()));
                builder.addSection(new IntersectingFirmLoader(baseQuery, companyQuery));
            } else {
                builder.addSection(filter.buildEntityList(filter.getEntityClass()));
            }
        } else {
            // A non-empty phrase with searchAllThemes searches topics by phrase from the
            // redirect-resolved topic. Otherwise only this topic's own section is loaded.
            if (searchAllThemes && !TextUtils.isEmpty(searchPhrase)) {
                builder.addSection(new TopicQuery(null, null, searchPhrase,
                        TopicQuery.resolveRedirect(topic)));
            } else {
                builder.addSection(new TopicQuery(topic.getId()));
            }

            // Content-type sections follow in a fixed order: companies, products, vehicles,
            // lectures, jobs. A topic with none of these shows only its topic section.
            if (topic.isHatCompanies()) {
                builder.addSection(new ThemeCompanyQuery(topic.getId()));
            }

            if (topic.isHatProducts()) {
                builder.addSection(new ThemeQuery(topic.getId()));
            }

            if (topic.isHatVehicles()) {
                builder.addSection(new ThemeVehicleQuery(topic.getId()));
            }

            if (topic.isHatLectures()) {
                builder.addSection(new TalksByThemeQuery(topic.getId()));
            }

            if (topic.isHatJobs()) {
                builder.addSection(new JobsByThemaQuery(topic.getId()));
            }
        }

        return builder;
    }

    @Override
    public SortOrder[] getSortOrders() {
        return entityTypes;
    }

    @Override
    public void onItemsReady(List<Item> list) {
    }

    @Override
    public Class getItemClass() {
        // A single product page does not set singleEntityClass, so it reports Topic here unless an
        // earlier pass set another class.
        return this.singleEntityClass != null ? this.singleEntityClass : Topic.class;
    }

    @Override
    protected FilterSet createDefaultFilter() {
        return filter;
    }

    @Override
    public boolean isFilterActive() {
        // Needs both the "filterEnabled" config switch (default false) and an existing filter.
        return SymeVexCFApp.getInstance().getConfig().getBoolean("filterEnabled", false) &&
                filter != null;
    }

    @Override
    public boolean isFlagged() {
        return highlightFound;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Each item type maps to its own UriUtils builder by id, and topics also pass their title.
        // Other types give null.
        if (item instanceof Topic) {
            Topic topic = (Topic)item;
            return UriUtils.openMapUri(topic.getId(), topic.getTitleText());
        } else if (item instanceof NoteItem) {
            return UriUtils.eventUri(item.getId());
        } else if (item instanceof ProductItem) {
            return UriUtils.offerUri(item.getId());
        } else if (item instanceof Company) {
            return UriUtils.spaceUri(item.getId());
        } else if (item instanceof Talk) {
            return UriUtils.productUri(item.getId());
        }

        return null;
    }
}
