/*
 * Shows the talks of each topic in the session named by the uri's "id" parameter. A row of radio
 * buttons picks a day, and that day has one calendar column per topic with talks on it. In the
 * background, createAdapter calls buildGroups, which fills groupsByDay and the sorted dates list,
 * and then returns null so the base load is skipped. refreshUi rebuilds the day buttons and checks
 * one, which drives onCheckedChanged to load that day's groups into the CalendarView. Talks
 * spanning several days are first split into one copy per day. The selected day is saved under
 * "calDay".
 */
package calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.lecture.Talk;
import app.lecture.TalksByThemeQuery;
import app.model2.Item;
import app.model2.LoadMode;
import app.settings.AppLogger;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.AppUtils;
import app.util.UriUtils;

public final class ThemesCalendarFragment extends BaseCalendarFragment implements RadioGroup.OnCheckedChangeListener
{
	private static final SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);

	private String sessionId;
	private ArrayList<Date> dates;
	/**
	 * Maps a yyyyMMdd day key to that day's groups, one per topic, in the order the topics were
	 * loaded.
	 */
	private HashMap<String, ArrayList<EventGroup>> groupsByDay;
	private RadioGroup timelineGroup;
	/**
	 * This is the index of the checked day button, which is also an index into dates. It is -1
	 * when the restored state had no "calDay".
	 */
	private Integer selectedDay;
	private Bundle pendingState;

	@Override
	protected int getCalendarLayoutId()
	{
		return R.layout.fragment_talks_themes_calendar;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Each button's tag is its index in dates, and dates holds the first start date seen for
		// each day key. The lookup therefore finds the groups built for that day.
		final View b = timelineGroup.findViewById(checkedId);
		selectedDay = (Integer)b.getTag();
		final CalendarView calendarView = getCalendarView();

		final GroupedEventsAdapter adapter = new GroupedEventsAdapter(groupsByDay.get(dayKey(dates.get((Integer)b.getTag()))));

		// Restored state is used for the first load only and is then cleared. Later day switches
		// pass takePendingState, a snapshot of the view's current state, so that state carries
		// over between days.
		calendarView.load(adapter, pendingState == null ? takePendingState() : pendingState);

		if (pendingState != null)
			pendingState = null;
	}

	@Override
	protected void refreshUi()
	{
		timelineGroup.removeAllViews();
		// Passing 0 for both limits disables the fixed-width case, so all buttons share the width
		// equally. The returned index is today's position, or 0 if no date is today.
		int id = addTimelineButtons(getActivity(), dates, timelineGroup, 175, 0, 0);

		if (selectedDay == null || selectedDay == -1) {
			// Because removeAllViews left only fresh, unchecked buttons, checking one through the
			// group fires onCheckedChanged, which loads the calendar.
			final RadioButton b = (RadioButton)timelineGroup.getChildAt(id);

			if (b != null)
				b.setChecked(true);

		} else {
			final CompoundButton b = (CompoundButton)timelineGroup.getChildAt(selectedDay);

			if (b != null)
				b.setChecked(true);
		}
	}

	/**
	 * @param activity Activity
	 * @param dates List of event dates.
	 * @param timelineGroup The timeline radio group.
	 * @param columnWidth The width of each column (used if {@code upperLimit} or {@code lowerLimit} apply).
	 * @param upperLimit A limit to check against. If the day count exceeds this limit, the given column width is used instead of evenly weighted columns.
	 * @param lowerLimit A limit to check against. If the day count falls below this limit, the given column width is used instead of evenly weighted columns.
	 * @return Today's index position.
	 */
	public static int addTimelineButtons(Activity activity, List<Date> dates, RadioGroup timelineGroup, int columnWidth, int upperLimit, int lowerLimit)
	{
		int idx = 0;

		if (activity == null || dates == null || timelineGroup == null)
			return idx;

		try {
			final SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
			// The day number is followed by the separator and the month. When the separator is "."
			// a trailing dot is added, so the fifth of March shows as 5.3.
			final SimpleDateFormat numberFormat = new SimpleDateFormat("d" + AppUtils.getDateSeparator() + "M" + (".".equals(AppUtils.getDateSeparator()) ? "." : ""));
			final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Date today = new Date();
			final Calendar todayCalendar = Calendar.getInstance();
			todayCalendar.setTime(today);

			for (int i = 0; i < dates.size(); i++) {
				final Date date = dates.get(i);
				final Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				// When several dates fall on today, the last matching index wins.
				if (cal.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == todayCalendar.get(Calendar.DAY_OF_MONTH)) {
					idx = i;
				}

				final RadioButton button = (RadioButton)inflater.inflate(R.layout.view_timeline_button, null);
				button.setText(dayFormat.format(date) + "\n" + numberFormat.format(date));
				button.setTag(i);
				button.setChecked(false);
				final RadioGroup.LayoutParams layoutParams;

				// A fixed columnWidth is used only when an enabled limit is crossed. A limit of 0
				// or less is disabled.
				if ((upperLimit > 0 && dates.size() > upperLimit) || (lowerLimit > 0 && dates.size() < lowerLimit)) {
					layoutParams = new RadioGroup.LayoutParams(columnWidth, RadioGroup.LayoutParams.MATCH_PARENT);
				} else {
					layoutParams = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT);
					layoutParams.weight = 1;
				}

				// Only gaps between buttons get a margin, so the last button has none.
				if (i + 1 < dates.size())
					layoutParams.rightMargin = 10;

				timelineGroup.addView(button, layoutParams);
			}

		} catch (Exception e) {
			// On an exception the loop stops early, and the buttons added so far and the today
			// index found so far are kept.
			AppLogger.error("An exception occurred during addTimeLineGroupButtons: " + e.getMessage());
		}

		return idx;
	}

	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		getCalendarView().saveState(outState);

		// selectedDay is null until a day has been restored or checked.
		if (selectedDay != null)
			outState.putInt("calDay", selectedDay);
	}

	@Override
	protected Bundle takePendingState()
	{
		// Returns a fresh snapshot of the CalendarView's current state instead of a stored bundle.
		final Bundle b = new Bundle();
		getCalendarView().saveState(b);
		return b;
	}

	@Override
	protected void bindViews(View view, Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
			this.pendingState = savedInstanceState;
			// Without a saved "calDay" this becomes -1, which refreshUi treats like no selection.
			selectedDay = savedInstanceState.getInt("calDay", -1);
		}

		timelineGroup = (RadioGroup)view.findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
		timelineGroup.setOnCheckedChangeListener(this);

		sessionId = uri.getQueryParameter("id");
		final CalendarView calendarView = getCalendarView();
		final boolean noHeader = uri.getBooleanQueryParameter("noHeader", false);
		calendarView.setNoHeader(noHeader);
	}

	@Override
	protected CalendarView.EntrySource createAdapter()
	{
		// Returning null keeps the base refreshUi path from loading anything. This class's
		// refreshUi loads through the day buttons instead.
		buildGroups();
		return null;
	}

	@Override
	public void onEntryClicked(Talk talk)
	{
		listener.openUri(UriUtils.productUri(talk.getKey()));
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	private void buildGroups()
	{
		final Calendar first = Calendar.getInstance();
		final Calendar second = Calendar.getInstance();
		groupsByDay = new HashMap<String, ArrayList<EventGroup>>();
		dates = new ArrayList<Date>();

		// Each topic's talks are split into per-day pieces before grouping, so a multi-day talk
		// appears on every day it covers.
		for (final Item entry : new TopicQuery(sessionId, Talk.class).loadItems(LoadMode.LIST)) {
			// The shared first and second calendars are reused as scratch by the split, the
			// comparator and the grouping loop. They are only used in sequence, never at the same
			// time.
			final ArrayList<Talk> items = splitByDay((ArrayList<Talk>)(ArrayList)new TalksByThemeQuery(entry.getKey()).loadItems(LoadMode.LIST), first, second);

			if (items.isEmpty())
				continue;

			// sort, then group by day

			Collections.sort(items, new Comparator<Talk>() {
				// Compares calendar days only. Because Collections.sort is stable, pieces on the
				// same day keep their loaded order.
				@Override public int compare(Talk lhs, Talk rhs) {
					first.setTime(lhs.getStartDate());
					second.setTime(rhs.getStartDate());

					if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR)) {
						if (first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)) {
							return 0;
						} else {
							return first.get(Calendar.DAY_OF_YEAR) <= second.get(Calendar.DAY_OF_YEAR) ? -1 : 1;
						}
					} else {
						return first.get(Calendar.YEAR) < second.get(Calendar.YEAR) ? -1 : 1;
					}
				}
			});

			final Topic theme = (Topic)entry;
			EventGroup currentGroup = addGroup(theme, items.get(0), dates);

			final int size = items.size();

			// Sorted pieces are grouped by comparing each one with the last event of the current
			// group. Each topic therefore yields at most one group per day.
			for (int i = 1; i < size; i++) {
				final ArrayList<Talk> currentEvents = currentGroup.events;
				final Talk lastEvent = currentEvents.get(currentEvents.size() - 1);
				final Talk nextEvent = items.get(i);

				first.setTime(lastEvent.getStartDate());
				second.setTime(nextEvent.getStartDate());

				if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)) {
					currentGroup.events.add(nextEvent);
				} else {
					currentGroup = addGroup(theme, nextEvent, dates);
				}
			}
		}

		// dates was filled in topic and discovery order, so it is sorted chronologically here to
		// match the button order.
		sortDates(dates);
	}

	private ArrayList<Talk> splitByDay(final ArrayList<Talk> items, final Calendar first, final Calendar second)
	{
		// Returns same-day talks unchanged. Talks crossing midnight become copies, one per day,
		// where every piece except the last ends at that day's 23:59:59.
		final ArrayList<Talk> split = new ArrayList<Talk>();

		for (final Talk item : items) {
			first.setTime(item.getStartDate());
			second.setTime(item.getEndDate());

			// starts and ends on the same day

			if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)) {
				// A talk that starts and ends on the same day needs no splitting.
				split.add(item);
				continue;
			}

			// True when the start time of day is strictly earlier than the end time of day. In
			// that case later pieces keep the start time; otherwise they start at midnight.
			final boolean exactHours = ((first.get(Calendar.HOUR_OF_DAY) <= second.get(Calendar.HOUR_OF_DAY))
				&& !((first.get(Calendar.HOUR_OF_DAY) == second.get(Calendar.HOUR_OF_DAY)) && (first.get(Calendar.MINUTE) > second.get(Calendar.MINUTE))) && !((first
					.get(Calendar.HOUR_OF_DAY) == second
						.get(Calendar.HOUR_OF_DAY)) && (first.get(Calendar.MINUTE) == second.get(Calendar.MINUTE)) && (first.get(Calendar.SECOND) >= second
							.get(Calendar.SECOND))));

			// endFirst becomes 23:59:59 on the start day, reached by setting midnight of the next
			// day and subtracting one second. It then advances one day per piece.
			final Calendar endFirst = Calendar.getInstance();
			endFirst.setTime(item.getStartDate());
			endFirst.add(Calendar.DAY_OF_YEAR, 1);
			endFirst.set(Calendar.AM_PM, Calendar.AM);
			endFirst.set(Calendar.HOUR_OF_DAY, 0);
			endFirst.set(Calendar.MINUTE, 0);
			endFirst.set(Calendar.SECOND, 0);
			endFirst.add(Calendar.SECOND, -1);

			boolean endReached = false;

			do {
				// Tracing Mon 14:00 to Wed 12:00, where exactHours is false, gives Mon
				// 14:00–23:59:59, then Tue 00:00–23:59:59, then Wed 00:00 with its end date left
				// as set by the copy. The Wed piece stops the loop.
				final Talk split1 = new Talk(item);
				split1.setStartDate(first.getTime());

				if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)) {
					endReached = true;
				} else {
					split1.setEndDate(endFirst.getTime());
				}

				// If a piece would start exactly at the end, it is dropped. Mon 14:00 to Wed
				// 00:00, for example, yields only the Mon and Tue pieces.
				if (first.equals(second))
					break;

				split.add(split1);
				first.add(Calendar.DAY_OF_YEAR, 1);

				if (!exactHours) {
					first.set(Calendar.AM_PM, Calendar.AM);
					first.set(Calendar.HOUR_OF_DAY, 0);
					first.set(Calendar.MINUTE, 0);
					first.set(Calendar.SECOND, 0);
				}

				endFirst.add(Calendar.DAY_OF_YEAR, 1);

			} while (!endReached);
		}

		return split;
	}

	private EventGroup addGroup(final Topic theme, final Talk item, final ArrayList<Date> result)
	{
		final EventGroup group = new EventGroup(theme, new ArrayList<Talk>());
		group.events.add(item);
		final String dayKey = dayKey(item.getStartDate());

		// The first group on a day records that piece's start date in result. dates therefore gets
		// one entry per distinct day key, across all topics.
		if (!groupsByDay.containsKey(dayKey)) {
			result.add(item.getStartDate());
			final ArrayList<EventGroup> groups = new ArrayList<EventGroup>();
			groupsByDay.put(dayKey, groups);
			groups.add(group);

		} else {
			groupsByDay.get(dayKey).add(group);
		}

		return group;
	}

	private void sortDates(ArrayList<Date> dates)
	{
		Collections.sort(dates, new Comparator<Date>() {
			@Override public int compare(Date lhs, Date rhs) {
				return lhs.compareTo(rhs);
			}
		});
	}

	private String dayKey(final Date date)
	{
		// The formatter uses a fixed root locale, so the same day always gives the same key.
		return dayKeyFormat.format(date);
	}

	/*
	 * ----------------------------------------------------------------------------- Private classes -----------------------------------------------------------------------------
	 */

	private final class GroupedEventsAdapter implements CalendarView.EntrySource
	{
		final ArrayList<EventGroup> groups;

		public GroupedEventsAdapter(ArrayList<EventGroup> themeGroups)
		{
			this.groups = themeGroups;
		}

		@Override
		public int getColumnCount()
		{
			return groups.size();
		}

		@Override
		public Pair<Integer, Boolean> getColumnInfo(int position)
		{
			// The topic's own colour wins unless it is -1. Next comes the dominant talk category
			// when talk colours are enabled. Last is the palette, by position, flagged true.
			final int explicitColor = groups.get(position).source.getColor();

			if (explicitColor != -1)
				return new Pair<Integer, Boolean>(explicitColor, false);

			if (SymeVexCFApp.getInstance().hasTalkColors()) {
				final int category = Talk.findDominantCategory(getColumnEntries(position), true);

				if (category != -1)
					return new Pair<Integer, Boolean>(category, false);
			}

			return new Pair<Integer, Boolean>(calendarColors[position % calendarColors.length], true);
		}

		@Override
		public java.util.List<Talk> getColumnEntries(int position)
		{
			return groups.get(position).events;
		}

		@Override
		public String getColumnTitle(int position)
		{
			// Columns are titled by topic, because each group holds one topic's talks for the
			// selected day.
			return groups.get(position).source.getTitleText();
		}
	}

	/**
	 * Pairs one topic with its talks on a single day. Each entry is one calendar column.
	 */
	private final class EventGroup
	{
		final Topic source;
		final ArrayList<Talk> events;

		public EventGroup(Topic theme, ArrayList<Talk> groupedEvents)
		{
			this.source = theme;
			this.events = groupedEvents;
		}
	}
}
