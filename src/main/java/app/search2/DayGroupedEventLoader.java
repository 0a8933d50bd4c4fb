/*
 * Shows talks one calendar day at a time. In NOW_NEXT mode, onSectionItemsReady splits multi-day
 * talks into per-day copies and sorts them by day. It groups them in eventsByDate under "yyyyMMdd"
 * keys, recording each day's first start date in dates. It then replaces the section's items with
 * the selected day's group. selectDatePosition chooses the day by index into getDates(). readState
 * switches to CUSTOM whenever search text is present. setMode swaps the section labeler that
 * getPendingState returns.
 */
package app.search2;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.lecture.Talk;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.SimpleItem;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.ordering.TimeSeparatorLabeler;
import app.search.FilterSet;
import app.topics.Topic;
import sections.SectionLabeler;

public class DayGroupedEventLoader extends SearchLoader {
	private static final SimpleDateFormat COMPACT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
	private int selectedPosition = 0;
	private ArrayList<Date> dates;
	private HashMap<String, ArrayList<Item>> eventsByDate;
	private String selectedDate;
	private final String groupKey;
	private SectionLabeler activeState;
	private TimeSeparatorLabeler defaultState;
	private TimeSectionLabeler customState;

	public DayGroupedEventLoader(Topic aRoot, String[] topicIds, Uri aUri,
			NavigationHost aImageLoader, String groupKey) {
		super(aRoot, topicIds, aUri, aImageLoader, SortOrder.NOW_NEXT);
		// Creates both labelers and picks the active one from whatever sortMode the superclass
		// constructor left.
		this.updateStates();

		// A null or empty key falls back to "EVENTS_BY_DATE".
		this.groupKey = groupKey == null || groupKey.isEmpty() ? "EVENTS_BY_DATE" : groupKey;
	}

	@Override
	protected FilterSet createDefaultFilter() {
		FilterSet filterSet = super.createDefaultFilter();
		if (filterSet != null && this.groupKey != null) {
			// The group key is excluded from the default filter, so filtering does not offer the
			// day grouping itself as a criterion.
			filterSet.addExclude(this.groupKey);
		}

		return filterSet;
	}

	@Override
	protected void readState(JSONObject parsed) {
		super.readState(parsed);
		applyModeFromFilter();
	}

	private void applyModeFromFilter() {
		// Any non-empty search text switches to CUSTOM, which bypasses the day grouping; clearing
		// it returns to NOW_NEXT.
		boolean hasSearch = this.alphaFilter != null && !this.alphaFilter.isEmpty();
		setMode(hasSearch ? SortOrder.CUSTOM : SortOrder.NOW_NEXT);
	}

	private void addToDateGroup(Talk aTalk) {
		// Does nothing until onSectionItemsReady has created the collections.
		if (dates != null && eventsByDate != null) {
			String dateString = formatDateKey(aTalk.getStartDate());
			ArrayList<Item> group = eventsByDate.get(dateString);

			// The first talk of a day adds its start date, so dates follows the sorted order and
			// holds one entry per day.
			if (group == null) {
				dates.add(aTalk.getStartDate());
				group = new ArrayList<Item>();
				eventsByDate.put(dateString, group);
			}

			group.add(aTalk);
		}
	}

	/**
	 * Returns single-day talks unchanged and replaces each multi-day talk with one copy per day.
	 * It moves the two calendars passed in, so callers must not rely on their values afterwards.
	 * Mon 10:00–Wed 16:00 yields Mon 10:00–23:59:59, Tue 10:00–23:59:59, and Wed 10:00 with its
	 * end left as copied.
	 */
	private ArrayList<Talk> expandMultiDayEvents(ArrayList<Talk> aTalks, Calendar aStartCal, Calendar aEndCal) {
		ArrayList<Talk> retList = new ArrayList<Talk>();

		for (Talk aTalk : aTalks) {

			aStartCal.setTime(aTalk.getStartDate());
			aEndCal.setTime(aTalk.getEndDate());

			if (aStartCal.get(Calendar.YEAR) == aEndCal.get(Calendar.YEAR)
				&& aStartCal.get(Calendar.DAY_OF_YEAR) == aEndCal.get(Calendar.DAY_OF_YEAR)) {

				retList.add(aTalk);

			} else {

				boolean inclLast = false;

				// inclLast is true when the start time of day is at or after the end time of day;
				// for Mon 18:00–Wed 09:00 later days then start at 00:00.
				if (aStartCal.get(Calendar.HOUR_OF_DAY) > aEndCal.get(Calendar.HOUR_OF_DAY)
						|| (aStartCal.get(Calendar.HOUR_OF_DAY) == aEndCal.get(Calendar.HOUR_OF_DAY) && aStartCal.get(Calendar.MINUTE) > aEndCal.get(Calendar.MINUTE))
						|| (aStartCal.get(Calendar.HOUR_OF_DAY) == aEndCal.get(Calendar.HOUR_OF_DAY) && aStartCal.get(Calendar.MINUTE) == aEndCal.get(Calendar.MINUTE) && aStartCal.get(Calendar.SECOND) >= aEndCal.get(Calendar.SECOND))) {
					inclLast = true;
				}

				// refCal is one second before the next midnight, the end given to every copy
				// except the last day's.
				Calendar refCal = Calendar.getInstance();
				refCal.setTime(aTalk.getStartDate());
				refCal.add(Calendar.DAY_OF_YEAR, 1);

				refCal.set(Calendar.AM_PM, 0);
				refCal.set(Calendar.HOUR_OF_DAY, 0);
				refCal.set(Calendar.MINUTE, 0);
				refCal.set(Calendar.SECOND, 0);
				refCal.add(Calendar.SECOND, -1);


				boolean finished = false;

				while (!finished) {

					Talk t = new Talk(aTalk);

					t.setStartDate(aStartCal.getTime());

					if (aStartCal.get(Calendar.YEAR) == aEndCal.get(Calendar.YEAR)
						&& aStartCal.get(Calendar.DAY_OF_YEAR) == aEndCal.get(Calendar.DAY_OF_YEAR)) {
						finished = true;
					} else {
						t.setEndDate(refCal.getTime());
					}

					// If the moved start lands exactly on the end instant, no copy is added for
					// that day and the loop ends.
					if (!aStartCal.equals(aEndCal)) {

						retList.add(t);

						aStartCal.add(Calendar.DAY_OF_YEAR, 1);
						if (inclLast) {
							aStartCal.set(Calendar.AM_PM, 0);
							aStartCal.set(Calendar.HOUR_OF_DAY, 0);
							aStartCal.set(Calendar.MINUTE, 0);
							aStartCal.set(Calendar.SECOND, 0);
						}

						refCal.add(Calendar.DAY_OF_YEAR, 1);

					} else {
						finished = true;
					}
				}
			}
		}
		return retList;
	}

	@Override
	public void onSectionItemsReady(ItemRepository aParam, final List<Item> aItems) {
		super.onSectionItemsReady(aParam, aItems);
		// Both collections are replaced on every call, so in CUSTOM mode they end up empty rather
		// than holding stale days.
		dates = new ArrayList<Date>();
		eventsByDate = new HashMap<String, ArrayList<Item>>();

		if (sortMode == SortOrder.NOW_NEXT) {

			int i;

			ArrayList<Talk> talks = new ArrayList<Talk>();

			for (i = 0; i < aItems.size(); i++) {
				if (aItems.get(i) instanceof Talk) {
					talks.add((Talk) aItems.get(i));
				}
			}

			final Calendar start = Calendar.getInstance();
			final Calendar end = Calendar.getInstance();


			ArrayList<Talk> expandedTalks = expandMultiDayEvents(talks, start, end);

			if (!expandedTalks.isEmpty()) {

				// Orders only by calendar day; Collections.sort is stable, so talks of the same
				// day keep their original relative order.
				Comparator<Talk> comparator = new Comparator<Talk>() {
					@Override
					public int compare(Talk lhs, Talk rhs) {
						start.setTime(lhs.getStartDate());
						end.setTime(rhs.getStartDate());

						if (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)) {
							if (start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)) {
								return 0;
							} else {
								return start.get(Calendar.DAY_OF_YEAR) <= end.get(Calendar.DAY_OF_YEAR) ? -1 : 1;
							}
						} else {
							return start.get(Calendar.YEAR) < end.get(Calendar.YEAR) ? -1 : 1;
						}
					}
				};
				Collections.sort(expandedTalks, comparator);

				for (i = 0; i < expandedTalks.size(); i++) {
					addToDateGroup(expandedTalks.get(i));
				}

				// On the first grouping the day at selectedPosition (initially 0, the earliest
				// day) becomes the selection.
				if (this.selectedDate == null) {
					this.selectDatePosition(this.selectedPosition);
				}

				if (this.selectedDate != null) {
					ArrayList<Item> selection = eventsByDate.get(this.selectedDate);

					if (selection != null) {
						// The list is changed in place, so the caller shows only the selected
						// day's talks; an unknown day key leaves it untouched.
						aItems.clear();
						aItems.addAll(selection);
					}
				}
			}
		}
	}

	/**
	 * Returns the position of the first SimpleItem. Without one it falls back to today's talk via
	 * indexOfToday, which may return -1. It returns 0 for a null or empty list.
	 */
	protected int indexOfFirstEvent(List<Item> aItems) {
		if (aItems != null && aItems.size() > 0) {
			for (int i = 0; i < aItems.size(); i++) {
				if (aItems.get(i) instanceof SimpleItem) {
					return i;
				}
			}

			return DateEventLoader.indexOfToday(aItems);
		} else {
			return 0;
		}
	}

	protected void updateStates() {
		if (defaultState == null) {
			this.defaultState = new TimeSeparatorLabeler();
		}

		if (customState == null) {
			this.customState = new TimeSectionLabeler(false);
		}

		if (sortMode == SortOrder.CUSTOM) {
			activeState = this.customState;
		} else {
			activeState = this.defaultState;
		}
	}

	public void setMode(SortOrder newMode) {
		this.sortMode = newMode;
		this.updateStates();
	}

	@Override
	public void onItemsReady(List<Item> aItems) {
		if (sortMode == SortOrder.NOW_NEXT) {
			if (selectedIndex != null) {
				int index = indexOfFirstEvent(aItems);
				// Selects one row before the first event, so index 3 becomes 2 while 0 and -1 stay
				// unchanged.
				selectedIndex.set(index > 0 ? index - 1 : index);
			}
		} else {
			super.onItemsReady(aItems);
		}
	}

	/**
	 * A position beyond the known days is stored but leaves selectedDate as it was; the new day
	 * shows at the next onSectionItemsReady.
	 */
	public void selectDatePosition(int datePosition) {
		selectedPosition = datePosition;

		if (dates != null && dates.size() > selectedPosition) {
			selectedDate = formatDateKey(dates.get(datePosition));
		}
	}

	private String formatDateKey(Date aDate) {
		return COMPACT_DATE_FORMAT != null ? COMPACT_DATE_FORMAT.format(aDate) : null;
	}

	@Override
	protected SectionLabeler getPendingState() {
		return activeState;
	}

	/**
	 * Returns the live list, null until the first onSectionItemsReady.
	 */
	public ArrayList<Date> getDates() {
		return dates;
	}

	public void setSearchText(String text) {
		// Does not change the mode; that happens only in readState.
		this.alphaFilter = text;
	}

}
