/*
 * Shows a compact summary of a FilterSet: an empty-state row when nothing is selected, otherwise
 * one bold, clickable label per active theme, column filter and checked flag. setFilter rebuilds
 * the labels from the set and stores it. Taps on the row, the add image or any label pass the
 * stored filter to the handler's onAdd. The reset image passes it to onReset, then clears it and
 * shows the empty state again. The handler is optional; without one, the listeners do only the
 * local work.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.search.FilterSet;
import app.model2.FilterCondition;
import app.model2.LoadMode;
import app.settings.AppLogger;
import app.themefilter.ThemeItem;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.favorites.ui.ViewFinders;

import androidx.core.content.ContextCompat;

import java.util.Collection;
import java.util.Map;

public final class FilterPreview extends LinearLayout {

    /**
     * Receives the filter currently shown; onReset gets it just before the view drops it.
     */
    public interface ActionHandler {
        void onAdd(FilterSet filter);

        void onReset(FilterSet filter);
    }

    View defaultItemLayout;
    View itemsLayout;
    LinearLayout itemsContainer;
    FilterSet filter;
    ActionHandler actionHandler;

    public FilterPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        filter = null;
        actionHandler = null;

        // With this as root, the layout is attached here and the returned view is this one, so the
        // listener and background below cover the whole preview.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_filter_preview, this);
        v.setOnClickListener(addClickListener);

        // selectable (pressed-state) background
        TypedValue typedValue = new TypedValue();
        // Resolved from the application's theme rather than from this view's context.
        SymeVexCFApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        v.setBackgroundResource(typedValue.resourceId);

        // add button
        ViewFinders.findView(v, R.id.view_filter_preview_add_image).setOnClickListener(addClickListener);

        // remove button
        ViewFinders.findView(v, R.id.view_filter_preview_reset_image).setOnClickListener(resetClickListener);

        // default item text
        defaultItemLayout = ViewFinders.findView(v, R.id.view_filter_preview_default_item_layout);

        // filter items
        itemsLayout = ViewFinders.findView(v, R.id.view_filter_preview_items_layout);
        itemsLayout.setVisibility(GONE);

        itemsContainer = ViewFinders.findLinearLayout(v, R.id.view_filter_preview_items_container);
    }

    final OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionHandler != null) {
                actionHandler.onAdd(filter);
            }
        }
    };

    /**
     * The handler is told first so it still sees the old filter. The labels stay in the container
     * but are hidden with their layout until the next setFilter.
     */
    final OnClickListener resetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionHandler != null) {
                actionHandler.onReset(filter);
            }
            filter = null;
            itemsLayout.setVisibility(View.GONE);
            defaultItemLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Margins are 10 raw pixels on the left and right, not scaled by density, and tapping a label
     * acts like tapping add.
     */
    TextView createTitleView(String title) {
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams layoutParams = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margins = 10;
        layoutParams.setMargins(margins, 0, margins, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(layoutParams);
        titleView.setOnClickListener(addClickListener);
        return titleView;
    }

    /**
     * Removes every child but the last. Labels are always inserted at index 0, so a child that was
     * present before any labels stays last and survives. With 4 children the first 3 go; with 0 or
     * 1 nothing happens.
     */
    void removeItemViews() {
        if (itemsContainer.getChildCount() > 1) {
            itemsContainer.removeViews(0, itemsContainer.getChildCount() - 1);
        }
    }

    /**
     * The set must not be null, since isEmpty is called on it directly. Each label goes to index
     * 0, so each group appears in reverse iteration order, and flag labels end up before column
     * labels, which come before theme labels.
     */
    public void setFilter(FilterSet filterSet) {
        this.filter = filterSet;
        removeItemViews();
        if (filterSet.isEmpty()) {
            itemsLayout.setVisibility(GONE);
            defaultItemLayout.setVisibility(VISIBLE);
        } else {
            itemsLayout.setVisibility(VISIBLE);
            defaultItemLayout.setVisibility(GONE);

            for (String title : filterSet.getThemeKeys()) {
                if (!TextUtils.isEmpty(title)) {
                    // A key with more than one selected id shows the key plus the count, for
                    // example key "K" with 3 ids gives "K (3)".
                    int size = filterSet.countThemeIds(title);
                    if (size > 1) {
                        itemsContainer.addView(createTitleView(title + " (" + Integer.toString(size) + ")"), 0);
                    } else {
                        Collection<String> themeIds = filterSet.getThemeIds(title);
                        if (themeIds != null && !themeIds.isEmpty()) {
                            // With exactly one id, the label is the title of the topic loaded for
                            // it; if no topic loads, no label is added.
                            Topic topic = new TopicQuery().loadItem(LoadMode.LIST, (String) themeIds.toArray()[0]);
                            if (topic != null) {
                                itemsContainer.addView(createTitleView(topic.getTitleText()), 0);
                            }
                        } else {
                            // With no ids for this key, nothing is shown and an error listing all
                            // theme keys is logged.
                            Collection<String> themeKeys = filterSet.getThemeKeys();
                            StringBuilder sb = new StringBuilder("FilterPreview Error: cannot find sub themes by id for title: " + title + " ");
                            if (themeKeys != null && themeKeys.size() > 0) {
                                sb.append("theme titles found: ");
                                for (String key : themeKeys) {
                                    sb.append(key);
                                    sb.append(" ");
                                }
                            }
                            AppLogger.error(sb.toString());
                        }
                    }
                }
            }

            // Each key is used as a string resource id and the condition's value is appended in
            // parentheses; entries with an empty value are skipped.
            for (Map.Entry<Integer, FilterCondition> filterCondition2 : filterSet.getColFilters()) {
                if (!TextUtils.isEmpty(filterCondition2.getValue().getValue())) {
                    itemsContainer.addView(
                            createTitleView(getResources().getString(filterCondition2.getKey())
                                    + " (" + filterCondition2.getValue().getValue() + ")"), 0);
                }
            }

            for (ThemeItem themeItem : filterSet.getFlagFilters()) {
                if (themeItem.isChecked())
                    itemsContainer.addView(createTitleView(themeItem.getSubtitle()), 0);
            }
        }
    }

    public FilterSet getCurrentFilter() {
        return filter;
    }

    public void setFilterPreviewActionHandler(ActionHandler handler) {
        this.actionHandler = handler;
    }
}
