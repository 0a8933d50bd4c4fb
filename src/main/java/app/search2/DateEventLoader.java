/*
 * Builds a list of talks from a URI, optionally narrowed to one calendar day ("date=yyyy-MM-dd"),
 * to upcoming talks ("upcoming") or to talks running now ("onnow"), and to the stands in
 * "atStand". createLoader picks a repository and wraps it in a TalkDateFilter when a date mode is
 * set. It then passes it to a SortedSectionBuilder with this object as listener. The callbacks
 * feed state back. onNextTime builds the header that getNoResultText shows. onSectionItemsReady
 * decides whether filtering is offered and what isFlagged returns. onItemsReady records the
 * position of today's first talk, which getSearchMode returns only when no date mode is set.
 */
package app.search2;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.lecture.Talk;
import app.lecture.TalkDateFilter;
import app.lecture.TalkDateFilter.FilterMode;
import app.lecture.TalkProvider;
import app.lecture.TalksIntersectQuery;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.TextItem;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.UriUtils;
import app.util.StringUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;
import values.ValueHolder;

class DateEventLoader extends BaseSearch implements TalkDateFilter.NextTimeListener, SectionListener, HasFlag {
  /**
   * Locale.ROOT keeps parsing of this all-numeric pattern independent of the device language; the
   * parsed date is midnight in the default time zone.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

  private final TimeSectionLabeler filterState;
  /**
   * Ids taken from the URI path; passed to TalkProvider, and a non-null value suppresses list
   * analytics in onSectionStart.
   */
  final String[] standNames;
  private Date date;
  private boolean upcoming, onNow;
  private boolean filterable;
  /**
   * Filled only by onItemsReady and read only by getSearchMode, both only when no date mode is
   * active.
   */
  private final ValueHolder<Integer> selectedIndex;
  private final String[] atStands;
  private String header;
  /**
   * Set in onSectionItemsReady and never reset here, so once any section contains a talk with
   * participants the loader stays flagged.
   */
  private boolean hasEventsInProgress;

  public DateEventLoader(Uri aUri, NavigationHost aLoader) {
    super(aUri, aLoader, SortOrder.NONE);
    standNames = UriUtils.getIds(aUri);
    String dateString = aUri.getQueryParameter("date");

    // A missing or empty "date" parameter leaves date null and both mode flags false, which is the
    // plain, undated list.
    if (!StringUtils.isEmpty(dateString)) {
      if ("upcoming".equals(dateString)) {
        date = null;
        upcoming = true;
      } else if ("onnow".equals(dateString)) {
        date = null;
        onNow = true;
      } else {
        try {
          date = DATE_FORMAT.parse(dateString);
        } catch (ParseException e) {
          AppLogger.error(DateEventLoader.class, e);
        }
        onNow = false;
        upcoming = false;
      }
    }

    // The labeler is told whether a date or relative-time mode narrows the list.
    filterState = new TimeSectionLabeler(date != null || upcoming || onNow);

    selectedIndex = new ValueHolder<Integer>(-1);

    String standsString = aUri.getQueryParameter("atStand");
    if (!StringUtils.isEmpty(standsString)) {
      atStands = standsString.split("\u2028");
    } else {
      atStands = null;
    }

    filterable = false;

  }

  @Override
  public void onNextTime(Date aDate) {

    // Without any date mode the header is just the base no-result text; otherwise it is assembled
    // from string resources.
    if (!upcoming && !onNow && date == null) {
      header = super.getNoResultText();
    } else {
      if (!onNow) {
        header = SymeVexCFApp.getInstance().getString(R.string.whats_next_top);
      } else {
        // In on-now mode the prefix is empty, so the header starts with the space added below.
        header = "";
      }
      // A null next time means nothing further is scheduled, so the "over" text is used; otherwise
      // $(DATE) in the "exist" text is replaced by the formatted next time.
      if (aDate == null) {
        header += " " + SymeVexCFApp.getInstance().getString(R.string.whats_next_over);
      } else {
        header += " " + SymeVexCFApp.getInstance().getString(R.string.whats_next_exist);
        header = header.replace("$(DATE)", AppUtils.getDateFormat().format(aDate));
      }
    }
  }

  @Override
  public void onSearchStart() {

    // Analytics are recorded only for the plain list with no date mode and no stand restriction.
    if (!upcoming && !onNow && date == null && standNames == null && atStands == null) {
      AnalyticsTracker.getInstance().trackList(getItemClass());
    }
  }

  @Override
  public int getSearchMode() {

    if (!upcoming && !onNow && date == null && selectedIndex.isSet()) {
      return selectedIndex.get();
    } else {
      return -1;
    }

  }

  @Override
  protected FilterSet createDefaultFilter() {
    return new FilterSet();
  }

  /**
   * Returns the position in aItems of the first Talk starting on today's calendar day (default
   * time zone). Positions count every item, not only talks. If the item just before that talk is a
   * TextItem section header, its position is returned instead, so scrolling shows the header. For
   * [TextItem, Talk(today)] the result is 0; for [Talk(yesterday), Talk(today)] it is 1; with no
   * talk today it is -1.
   */
  public static int indexOfToday(List<Item> aItems) {

    int i = 0;
    Item lastSectionHeader = null;

    Calendar now = Calendar.getInstance();
    Calendar next = Calendar.getInstance();

    now.setTime(new Date());

    for (Item item : aItems) {

      if (item instanceof Talk) {

        next.setTime(((Talk) item).getStartDate());

        if (now.get(Calendar.YEAR) == next.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == next.get(Calendar.DAY_OF_YEAR)) {

          if (i >= 1) {
            lastSectionHeader = aItems.get(i - 1);

            if (lastSectionHeader instanceof TextItem) {
              return i - 1;
            } else {
              return i;
            }
          } else {
            return i;
          }

        }
      }

      ++i;
    }

    return -1;
  }

  @Override
  public void onItemsReady(List<Item> aItems) {

    // Set only while no index has been stored yet, so later reloads keep the first computed
    // position.
    if (!upcoming && !onNow && date == null && !selectedIndex.isSet()) {
      selectedIndex.set(indexOfToday(aItems));
    }

  }

  @Override
  protected SortedSectionBuilder createLoader(FilterSet aFilterSet, SortOrder aMode, String filterOfNullToIgnore) throws Exception {

    ItemRepository params;

    // Without an active filter, talks come from the URI's stands; otherwise the filter set
    // supplies the talk repository.
    if (FilterSet.isEmptyOrNull(aFilterSet)) {
      params = new TalkProvider(atStands, standNames);
    } else {
      params = aFilterSet.buildEntityList(Talk.class);
    }

    if (upcoming || onNow) {
      // For relative modes the filter gets no fixed date and reports the next start time back
      // through onNextTime.
      params = new TalkDateFilter(null, upcoming ? FilterMode.MODE_UPCOMING : FilterMode.MODE_ON_NOW, params, this);
    } else if (date != null) {
      params = new TalkDateFilter(date, FilterMode.MODE_NONE, params, this);
    }

    // Relative modes use CUSTOM order, presumably keeping the order TalkDateFilter produces,
    // instead of the requested mode.
    SortedSectionBuilder defaultSection = new SortedSectionBuilder(false)
            .addSectionWithLimit(params, upcoming || onNow ? SortOrder.CUSTOM : aMode, 0, this, filterState);

    return defaultSection;
  }

  @Override
  public Uri getRowUri(Item aItem) {
    if (aItem instanceof Talk) {
      return UriUtils.productUri(aItem.getId());
    }
    return null;
  }

  @Override
  public String getNoResultText() {
    // The custom header replaces the base text only when no filter is active and onNextTime has
    // produced a non-empty header.
    return isFilterActive() || StringUtils.isEmpty(header) ? super.getNoResultText() : header;
  }

  @Override
  public Class getItemClass() {
    return Talk.class;
  }

  @Override
  public void onSectionItemsReady(ItemRepository aRepository, List<Item> aItems) {

    // Filtering is offered only without a stand restriction, and only for an intersect query or a
    // section of at least 10 items; 9 talks from TalkProvider give false, 10 give true.
    filterable = atStands == null && (aRepository instanceof TalksIntersectQuery || aItems.size() >= 10);

    for (Item item : aItems) {
      if (item instanceof Talk && ((Talk) item).getMaxParticipants() > 0) {
        hasEventsInProgress = true;
        break;
      }
    }

  }

  @Override
  public boolean isFilterActive() {
    // Both the section result and the app-wide "filterEnabled" setting, which defaults to false,
    // must allow filtering.
    return filterable && SymeVexCFApp.getInstance().getConfig().getBoolean("filterEnabled", false);
  }

  @Override
  public void onSectionsPrepared(List<SortSection> aSections) {
  }

  @Override
  public SortOrder[] getSortOrders() {
    return new SortOrder[]{SortOrder.NONE};
  }

  @Override
  public boolean isFlagged() {
    return hasEventsInProgress;
  }
}
