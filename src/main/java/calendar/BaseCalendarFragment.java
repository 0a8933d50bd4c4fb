/*
 * An abstract fragment for calendar screens. createContentView inflates the subclass layout, finds
 * the CalendarView and registers this fragment as its click listener, then hands the root to
 * bindViews. loadInBackground stores whatever createAdapter builds. refreshUi then loads that
 * source into the view along with the state takePendingState supplies. Because calendarView is
 * only assigned in createContentView, refreshUi and getCalendarView rely on the content view
 * having been created first.
 */
package calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import app.ui2.BaseWebFragment;

public abstract class BaseCalendarFragment extends BaseWebFragment implements CalendarView.OnEntryClickListener
{
	/**
	 * These are the fallback column colours, picked by column position modulo the seven entries,
	 * so column 9 gets index 2 (CYAN).
	 */
	protected final static int[] calendarColors = new int[] {
		Color.RED, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.rgb(0x99, 0x66, 0x33), Color.GRAY, Color.rgb(0x80, 0x00, 0x80)
	};

	private CalendarView calendarView;
	private Toast toast = null;
	private CalendarView.EntrySource adapter;

	@Override
	protected boolean requiresLogin()
	{
		return true;
	}

	@Override
	public int getLayoutId()
	{
		return 0;
	}

	@Override
	public void buildMenu(Menu menu)
	{
	}

	@Override
	protected void refreshUi()
	{
		// A null source means loadInBackground has not run yet or the subclass returned null, so
		// the view is left untouched.
		if (adapter != null)
			calendarView.load(adapter, takePendingState());
	}

	protected abstract Bundle takePendingState();

	@Override
	public void onTalkClicked(final String itemUri)
	{
		// Cancelling the previous toast first keeps rapid clicks from queueing a backlog of
		// messages.
		if (toast != null)
			toast.cancel();

		toast = Toast.makeText(getActivity(), itemUri, Toast.LENGTH_SHORT);
		toast.show();
	}

	protected CalendarView getCalendarView()
	{
		return calendarView;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(getCalendarLayoutId(), container, false);
		calendarView = (CalendarView)root.findViewById(R.id.static_ui_element_calendar_view);
		calendarView.setOnTalkEntryClickedListener(this);
		bindViews(root, savedInstanceState);
		return root;
	}

	protected abstract int getCalendarLayoutId();

	protected abstract void bindViews(View view, Bundle savedInstanceState);

	@Override
	protected void loadInBackground()
	{
		adapter = createAdapter();
	}

	protected abstract CalendarView.EntrySource createAdapter();

	@Override
	protected boolean isReady()
	{
		return true;
	}

	@Override
	public boolean allowsShow()
	{
		return false;
	}
}
