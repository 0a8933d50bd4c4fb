/*
 * Shows a row of date radio buttons, the timeline, above an entity list, and keeps the selected
 * date tab in step with a DayGroupedEventLoader controller. When navigation finishes, the buttons
 * are rebuilt from the controller's dates, and checking a button passes its tab index to the
 * loader and closes the search. The chosen tab index is saved with the instance state and cleared
 * when a filter is applied or reset. Search text typed in the field moves the controller between
 * the NOW_NEXT and CUSTOM sort orders.
 */
package app.ui.list;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.search.FilterSet;
import app.ordering.SortOrder;
import app.search2.DayGroupedEventLoader;
import app.settings.AppLogger;
import app.settings.AppSettings;
import calendar.ThemesCalendarFragment;

import java.util.Date;
import java.util.List;

public class ThemeTimelineFragment extends EntityListFragment implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup radioGroup;
    private LinearLayout timelineWrapper;
    /**
     * Index of the selected date tab; null means none was chosen, so onNavigationFinished falls
     * back to the index returned by addTimelineButtons.
     */
    private Integer tabIndex;
    // false while the timeline buttons are rebuilt, so check changes then do not reload
    private boolean loaded = false;

    /**
     * The listener is detached before hiding, and nothing happens unless the wrapper is visible,
     * so repeated calls are harmless.
     */
    private void hideTimeline() {
        if (radioGroup != null && timelineWrapper != null
                && timelineWrapper.getVisibility() == View.VISIBLE) {
            radioGroup.setOnCheckedChangeListener(null);
            timelineWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the wrapper is GONE; a wrapper that is INVISIBLE is left as it is, with no
     * listener attached.
     */
    private void showTimeline() {
        if (radioGroup != null && timelineWrapper != null
                && timelineWrapper.getVisibility() == View.GONE) {
            radioGroup.setOnCheckedChangeListener(this);
            timelineWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Like setSearchText and selectTab, this reaches only a DayGroupedEventLoader controller;
     * other controllers are ignored.
     */
    protected void setTalkMode(SortOrder mode) {
        if (getController() != null && getController() instanceof DayGroupedEventLoader) {
            ((DayGroupedEventLoader) getController()).setMode(mode);
        }
    }

    @Override
    public void onNavigationFinished() {
        super.onNavigationFinished();
        // Does nothing until createContentView has found the radio group.
        if (radioGroup != null) {
            try {
                radioGroup.removeAllViews();
                // Cleared while old buttons are removed and new ones checked, so check changes
                // from this rebuild only record the index in onCheckedChanged and do not call
                // selectTab.
                loaded = false;
                if (getTalkDates() != null && getTalkDates().size() > 0) {
                    showTimeline();
                    // The returned c serves both as the default tab index and as the child
                    // position to check.
                    int c = ThemesCalendarFragment.addTimelineButtons(getActivity(),
                            getTalkDates(), radioGroup, 175, 0, 0);
                    if (tabIndex != null && tabIndex != -1) {
                        // getChildAt returns null for an index past the new buttons, in which case
                        // nothing is checked.
                        View view = radioGroup.getChildAt(tabIndex);
                        if (view != null) {
                            ((CompoundButton) view).setChecked(true);
                        }
                    } else {
                        // With no remembered index, a c above 0 is selected in the loader directly
                        // and the search is closed; for c of 0, or a controller that is not a
                        // DayGroupedEventLoader, the button at c is checked instead.
                        tabIndex = c;
                        if (tabIndex > 0 && this.selectTab(tabIndex)) {
                            getController().onSearchClosed();
                        } else {
                            ((RadioButton) radioGroup.getChildAt(c)).setChecked(true);
                        }
                    }
                } else {
                    hideTimeline();
                }
            } catch (Exception ex) {
                // Any failure in the rebuild is only logged, and loaded is still set to true below
                // so later taps reload.
                ex.printStackTrace();
                AppLogger.error("An exception occurred during onDataLoadSuccess in " + super.TAG + " " + ex.getMessage());
            }
            loaded = true;
        }
    }

    @Override
    public void onFilterResult(FilterSet filter) {
        super.onFilterResult(filter);
        // The next onNavigationFinished then checks the default tab instead of the old one.
        tabIndex = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a chosen index is stored; createContentView reads it back under the same key.
        if (outState != null && tabIndex != null) {
            outState.putInt("tabIndex", tabIndex);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        dismissInput();
        // ignoreTextChange skips exactly one change and is then reset.
        if (!ignoreTextChange) {
            boolean isCanceled = false;
            String val = getSearchField().getText().toString().trim();
            // Trimmed text shorter than getMinSearchLength cancels the search, e.g. "ab" with a
            // minimum of 3; the isEmpty check matters only when that minimum is 0 or less.
            if (val.length() >= getMinSearchLength() && !TextUtils.isEmpty(val)) {
                SortOrder m = getNowNextMode();
                // In NOW_NEXT mode a search first switches the loader to CUSTOM and sets the text
                // there; in any other mode, or with no controller, only the controller's search
                // text is set.
                if (SortOrder.NOW_NEXT == m) {
                    setTalkMode(SortOrder.CUSTOM);
                    setSearchText(val);
                    getController().onSearchClosed();
                } else {
                    getController().setSearchText(val);
                }
            } else {
                isCanceled = true;
            }
            // Cancelling clears the text and returns the loader to NOW_NEXT.
            if (isCanceled) {
                setSearchText("");
                setTalkMode(SortOrder.NOW_NEXT);
                getController().onSearchClosed();
            }
        } else {
            ignoreTextChange = false;
        }
    }

    @Override
    public void onReset(FilterSet filter) {
        super.onReset(filter);
        tabIndex = null;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int i) {
        View v = radioGroup.findViewById(i);
        // Each button's tag is cast to Integer, so every button in the group needs an Integer tag
        // holding its tab index.
        tabIndex = (Integer) v.getTag();
        // During a rebuild loaded is false, so the index is only recorded.
        if (loaded && this.selectTab(tabIndex)) {
            getController().onSearchClosed();
        }
    }

    /**
     * Null for other controllers, which onNavigationFinished treats like an empty list by hiding
     * the timeline.
     */
    protected List<Date> getTalkDates() {
        if (getController() != null && getController() instanceof DayGroupedEventLoader) {
            return ((DayGroupedEventLoader) getController()).getDates();
        }
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // A restored index is passed to the loader after the parent view is built, and later
        // checks the matching button in onNavigationFinished.
        if (savedInstanceState != null && savedInstanceState.containsKey("tabIndex")) {
            tabIndex = savedInstanceState.getInt("tabIndex");
        }
        View view = super.createContentView(inflater, container, savedInstanceState);
        if (tabIndex != null) {
            this.selectTab(tabIndex);
        }
        radioGroup = (RadioGroup) view.findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
        timelineWrapper = (LinearLayout) view.findViewById(R.id.fragment_entity_list_listview_timeline_wrapper);
        showTimeline();

        if (!AppSettings.isDefaultTalkListDividerEnabled()) {
            getListView().setDivider(null);
        }
        // Zero keeps the list's own divider height; other values are dp converted to pixels, e.g.
        // 2 dp at density 1.5 gives 3 px.
        if (AppSettings.getTalkListDividerHeight() != 0) {
            try {
                Resources r = view.getResources();
                int px = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        AppSettings.getTalkListDividerHeight(),
                        r.getDisplayMetrics()
                );
                getListView().setDividerHeight(px);
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.error("Error while applying list divider height: " + ex.getMessage());
            }
        }
        return view;
    }

    protected void setSearchText(String text) {
        if (getController() != null && getController() instanceof DayGroupedEventLoader) {
            ((DayGroupedEventLoader) getController()).setSearchText(text);
        }
    }

    /**
     * True only when a DayGroupedEventLoader was told the position; callers close the search only
     * then.
     */
    protected boolean selectTab(int i) {
        if (getController() != null && getController() instanceof DayGroupedEventLoader) {
            ((DayGroupedEventLoader) getController()).selectDatePosition(i);
            return true;
        }
        return false;
    }

    protected SortOrder getNowNextMode() {
        // Null with no controller, which afterTextChanged treats like any mode other than
        // NOW_NEXT.
        return getController() != null ? getController().getSortOrder() : null;
    }
}
