/*
 * Builds a talk list under a topic from two sections. The first holds topics: explicit ids, a
 * search across all themes, or the topic's own subtopics. The second holds talks from the filter
 * set or from the topic's theme. onSectionItemsReady derives filterActive, searchAllThemes,
 * showCalendar and hasNestedItems from each section's results. createDefaultFilter, the next
 * createLoader, prepareMenu, getItemUri and isFlagged read those fields. onItemsReady stores the
 * position of today's first talk, which getSearchMode returns.
 */
package app.search2;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

import app.lecture.Talk;
import app.lecture.TalksByThemeQuery;
import app.lecture.TalksIntersectQuery;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.search.FilterSet;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.UriUtils;
import app.util.StringUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import sections.SectionLabeler;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;
import values.ValueHolder;

class SearchLoader extends BaseEntityController implements SectionListener, HasFlag {


  /**
   * Holds the list position reported by getSearchMode, filled from onItemsReady.
   */
  protected final ValueHolder<Integer> selectedIndex = new ValueHolder<Integer>(-1);
  /**
   * Labeler for the talk section; subclasses can swap it by overriding getPendingState.
   */
  protected final TimeSectionLabeler pendingState = new TimeSectionLabeler(false);
  private boolean filterActive = false;
  /**
   * Read once from the URI's "expandable" parameter (default false); only then is showCalendar
   * recomputed.
   */
  boolean expandable;
  boolean showCalendar;
  private boolean hasNestedItems;

  public SearchLoader(Topic aRoot, String[] topicIds, Uri aUri, NavigationHost aImageLoader, SortOrder aDefaultMode) {
    super(aRoot, topicIds, aUri, aImageLoader, aDefaultMode);
    expandable = aUri.getBooleanQueryParameter("expandable", false);
    showCalendar = false;
  }

  @Override
  public SortOrder[] getSortOrders() {
    return new SortOrder[] { SortOrder.CUSTOM };
  }

  @Override
  public int getSearchMode() {
    if ( selectedIndex.isSet())
      return selectedIndex.get();
    else
      return -1;
  }
  
  public SearchLoader(Topic aRoot, String[] topicIds, Uri aUri, NavigationHost aImageLoader) {
    this( aRoot, topicIds, aUri, aImageLoader, SortOrder.CUSTOM );
  }
  
  @Override
  public void onSectionItemsReady(ItemRepository aParam, List<Item> aItems) {

    // Filtering needs the "filterEnabled" setting. Intersect queries always qualify; a theme query
    // must have at least 10 talks, so 12 talks qualify and 5 do not. An empty theme query falls to
    // the else branch.
    if ( (aParam instanceof TalksByThemeQuery && !aItems.isEmpty()) || aParam instanceof TalksIntersectQuery) {

      filterActive = SymeVexCFApp.getInstance().getConfig().getBoolean("filterEnabled", false)
        && (!(aParam instanceof TalksByThemeQuery) || aItems.size() >= 10);
      searchAllThemes = false;

    } else {

      filterActive = false;

      // An empty theme result without explicit ids enables searching all themes (setting defaults
      // to true); the next createLoader uses it when filter text is present.
      if ( ids == null && aParam instanceof TalksByThemeQuery && aItems.isEmpty() &&
          SymeVexCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true) ) {
        searchAllThemes = true;
      } else {
        searchAllThemes = false;
      }
    }
    
    if ( expandable ) {
      if ( aParam instanceof TopicQuery ) {
        // calendar only while every leading item is a lecture-only topic
        for (Item item : aItems) {
          if ( item instanceof Topic ) {
            Topic actTopic = (Topic) item;
            showCalendar = actTopic.isHatLectures() && ! actTopic.isHatNews() && ! actTopic.isHatProducts();
          } else {
            showCalendar = false;
          }
          if ( ! showCalendar ) {
            break;
          }
        }        
      } else if ( !aItems.isEmpty() ) {
        // A non-empty section of another type turns the calendar off; empty non-topic sections
        // leave the previous value.
        showCalendar = false;
      }
    }

    // Like showCalendar, this flag is never cleared here, so one talk with participants keeps the
    // loader flagged.
    for ( Item item : aItems ) {
      if ( item instanceof Talk ) {

        if ( ((Talk)item).getMaxParticipants() > 0 ) {
          hasNestedItems = true;
          break;
        }
      }
    }
  }

  @Override
  public void onSectionsPrepared(List<SortSection> aNames) {
  }

  @Override
  protected FilterSet createDefaultFilter() {

    Topic root = topic;
    // A default filter exists only for a known topic after a section allowed filtering; otherwise
    // null is returned.
    if ( root != null && filterActive ) {
      FilterSet filterSet = new FilterSet();
      filterSet.setCurrentTheme(root.getId());
      // A parent id of "-1" is treated as no parent; otherwise the parent's filter id, or its id
      // when that is empty, is excluded.
      if (!"-1".equals(root.getParentId())) {
        Topic parentTheme = new TopicQuery().loadItem(LoadMode.LIST, root.getParentId());
        if (parentTheme != null) {
          if (StringUtils.isEmpty(parentTheme.getFilterId())) {
            filterSet.addExclude(parentTheme.getId());
          } else {
            filterSet.addExclude(parentTheme.getFilterId());
          }
        }
      }
      return filterSet;
    }

    return null;
  }

  @Override
  public Uri getItemUri(int aId) {

    if ( showCalendar && aId == R.id.custom_menu_show_calendar ) {
      return UriUtils.calendarWithHeaderUri(topic.getKey(), uri.getBooleanQueryParameter("noHeader", false));
    } else {
      return super.getItemUri(aId);
    }
  }

  @Override
  protected SortedSectionBuilder createLoader(FilterSet aFilterSet, SortOrder aMode, String aFilterOfNullToIgnore) throws Exception {

    TopicQuery defaultSection;

    // Explicit ids win; the all-themes search needs both the flag and non-empty filter text;
    // otherwise the topic's own subtopics are listed.
    if ( ids != null ) {
      defaultSection = new TopicQuery(Arrays.asList(ids));
    } else if ( searchAllThemes && ! StringUtils.isEmpty(aFilterOfNullToIgnore) ) {
      defaultSection = new TopicQuery(Talk.class, aFilterOfNullToIgnore, TopicQuery.resolveRedirect(topic));
    } else {
      defaultSection = new TopicQuery(topic.getId(), Talk.class);
    }

    // The topic section uses the app's default sort order, independent of sortMode.
    SortedSectionBuilder sections = new SortedSectionBuilder(true).addSectionWithListener(defaultSection, AppSettings.defaultSortOrder, false, this);

    // The talk section uses the filter set when one is active, otherwise the topic's theme; with
    // neither, only the topic section exists.
    if ( ! FilterSet.isEmptyOrNull(aFilterSet) )
      sections.addSectionWithLimit(aFilterSet.buildEntityList(Talk.class), sortMode, 0, this, getPendingState());
    else if ( topic != null )
      sections.addSectionWithLimit(new TalksByThemeQuery(topic.getId()), sortMode, 0, this, getPendingState());

    return sections;
  }

  @Override
  public void prepareMenu(Menu aMenu) {

    super.prepareMenu(aMenu);

    if ( showCalendar  ) {

      if ( aMenu.findItem(R.id.custom_menu_show_calendar) != null )
        return;

      MenuItem item = aMenu.add(Menu.NONE, R.id.custom_menu_show_calendar, Menu.NONE, R.string.calendar_text);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      item.setIcon(R.drawable.navbarchart);
      item.setVisible(true);
    }

  }

  @Override
  public Uri getRowUri(Item aItem) {

    if (aItem instanceof Talk) {

      // Talks carrying flag 2 have no detail target, so their rows do not navigate.
      if ( ((Talk)aItem).hasFlag(2) )
        return null;
      else
        return UriUtils.productUri(aItem.getKey());

    } else if (aItem instanceof Topic) {

      Topic theme = (Topic) aItem;

      return UriUtils.groupUri(theme.getKey(), theme.getTitleText());

    } else {

      return null;
    }
  }

  @Override
  public Class getItemClass() {
    return Talk.class;
  }

  @Override
  public boolean isFilterActive() {
    return filterActive;
  }

  protected SectionLabeler getPendingState() {
    return pendingState;
  }

  @Override
  public void onItemsReady(List<Item> aItems) {
    // Called on each item delivery and overwrites the stored position, which is -1 when no talk
    // starts today.
    selectedIndex.set(DateEventLoader.indexOfToday(aItems));
  }

  @Override
  public boolean isFlagged() {
    return hasNestedItems;
  }
}
