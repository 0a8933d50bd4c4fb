/*
 * Shows the talks from RequestFactory.fetchTalks in a calendar, with one column per calendar day.
 * Clicking a private talk opens the matching event in the system calendar, and clicking any other
 * talk opens it through the listener. The fragment listens to MatchmakingManager between onResume
 * and onPause, and to ExhibitorSync between bindViews and onDestroyView. refresh and qualifying
 * action notifications reload the content, which rebuilds DayGroupAdapter. The saved instance
 * state is held in pendingState and is handed out once, to the first load after the view is
 * recreated.
 */
package calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.ActionListener;
import app.lecture.PrivateTalk;
import app.lecture.Talk;
import app.lookup.RequestFactory;
import app.matchmaking.MatchmakingManager;
import app.matchmaking.Refreshable;
import app.api.ExhibitorSync;
import app.model2.Item;
import app.util.AppUtils;
import app.util.UriUtils;

public final class FavouritesCalendarFragment extends BaseCalendarFragment implements ActionListener, Refreshable
{
	private static final int REQUEST_EDIT_APPOINTMENT = 155;

	/**
	 * Holds the restored instance state until takePendingState hands it out, so that only one load
	 * receives it.
	 */
	private Bundle pendingState;

	@Override
	protected int getCalendarLayoutId()
	{
		return R.layout.fragment_favourites_calendar;
	}

	@Override
	public void onEntryClicked(Talk talk)
	{
		if (talk instanceof PrivateTalk) {
			// A private talk's id is parsed as a calendar event id. Long.valueOf throws
			// NumberFormatException if the id is not a decimal number.
			long id = Long.valueOf(((PrivateTalk) talk).getId());

			Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
			startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(uri), REQUEST_EDIT_APPOINTMENT);

		} else {
			listener.openUri(UriUtils.uriForItem(talk));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		getCalendarView().saveState(outState);
	}

	@Override
	public void onResume()
	{
		// Registering here, before super.onResume, lets appointment changes call refresh for as
		// long as the fragment is in the foreground. onPause unregisters it.
		MatchmakingManager.getInstance().addAppointmentListener(this);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		MatchmakingManager.getInstance().removeAppointmentListener(this);
		super.onPause();
	}

	@Override
	public void refresh()
	{
		reloadContent();
	}

	@Override
	protected void refreshUi()
	{
		super.refreshUi();
	}

	@Override
	protected Bundle takePendingState()
	{
		// Returns the restored state once and then clears it, so later reloads start the
		// CalendarView without stale state.
		final Bundle result = pendingState;

		if (result != null)
			pendingState = null;

		return result;
	}

	@Override
	protected void bindViews(View view, Bundle savedInstanceState)
	{
		// ExhibitorSync listens from here until onDestroyView, which pairs this registration with
		// each content view.
		ExhibitorSync.getInstance().addStateListener(this);
		this.pendingState = savedInstanceState;
	}

	@Override
	protected CalendarView.EntrySource createAdapter()
	{
		return new DayGroupAdapter();
	}

	@Override
	public void onActionRequested(final String key, final Class typeClass, final Integer actions)
	{
		// Reloads when the action bits include 4 for a Talk type, or include 2 for any type. Any
		// other combination is ignored.
		if ((typeClass.equals(Talk.class) && (actions & 4) != 0) || (actions & 2) != 0)
			reloadContent();
	}

	@Override
	public void onDestroyView()
	{
		ExhibitorSync.getInstance().removeStateListener(this);
		super.onDestroyView();
	}

	@Override
	public void onLoadStarted()
	{
	}

	@Override
	public void onLoadFinished()
	{
	}

	@Override
	public void onStateChanged(boolean visible)
	{
	}

	/*
	 * ----------------------------------------------------------------------------- Private classes -----------------------------------------------------------------------------
	 */

	private final class DayGroupAdapter implements CalendarView.EntrySource
	{
		private ArrayList<ArrayList<Talk>> days;

		public DayGroupAdapter()
		{
			// When there are no talks, days stays null. getColumnCount then reports 0 and no
			// columns are requested.
			final List items = RequestFactory.fetchTalks();

			if (items.isEmpty())
				return;

			final Calendar first = Calendar.getInstance();
			final Calendar second = Calendar.getInstance();

			// sort, then group by day

			Collections.sort(items, new Comparator<Item>()
			{
				// Orders by calendar day only, comparing year and then day of year. Talks on the
				// same day compare as 0, so the sort leaves their relative order as fetched.
				@Override
				public int compare(Item lhs, Item rhs)
				{
					first.setTime(((Talk)lhs).getStartDate());
					second.setTime(((Talk)rhs).getStartDate());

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

			days = new ArrayList<ArrayList<Talk>>();
			// After sorting, same-day talks are adjacent, so a single pass starts a new list
			// whenever the year or day of year changes. For start days A, A, B, C, C this gives
			// [[A, A], [B], [C, C]]. The last list is added after the loop.
			ArrayList<Talk> currentDay = new ArrayList<Talk>();
			currentDay.add((Talk)items.get(0));
			first.setTime(((Talk)items.get(0)).getStartDate());
			int currentYear = first.get(Calendar.YEAR);
			int currentDayOfYear = first.get(Calendar.DAY_OF_YEAR);

			for (int i = 1; i < items.size(); i++) {
				first.setTime(((Talk)items.get(i)).getStartDate());

				if (currentYear != first.get(Calendar.YEAR) || currentDayOfYear != first.get(Calendar.DAY_OF_YEAR)) {
					days.add(currentDay);

					currentYear = first.get(Calendar.YEAR);
					currentDayOfYear = first.get(Calendar.DAY_OF_YEAR);
					currentDay = new ArrayList<Talk>();
				}

				currentDay.add((Talk)items.get(i));
			}

			days.add(currentDay);
		}

		@Override
		public int getColumnCount()
		{
			// A null days list, which comes from an empty fetch, counts as zero columns.
			return (days == null ? 0 : days.size());
		}

		@Override
		public Pair<Integer, Boolean> getColumnInfo(int position)
		{
			// With talk colours enabled, the dominant category of the day's talks is used. It
			// falls back to the palette, flagged true, when the dominant category is -1.
			if (SymeVexCFApp.getInstance().hasTalkColors()) {
				final int category = Talk.findDominantCategory(getColumnEntries(position));

				if (category != -1)
					return new Pair<Integer, Boolean>(category, false);
			}

			return new Pair<Integer, Boolean>(calendarColors[position % calendarColors.length], true);
		}

		@Override
		public java.util.List<Talk> getColumnEntries(int position)
		{
			return days.get(position);
		}

		@Override
		public String getColumnTitle(int position)
		{
			// The column title comes from the first talk's start date, which every talk in that
			// day list shares.
			return AppUtils.formatDateTimeOptional(days.get(position).get(0).getStartDate(), false);
		}
	}

}
