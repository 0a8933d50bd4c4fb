/*
 * Shows a ThemeItem's text and state in a check row, and writes every checkbox change back into
 * the bound item. The bound ThemeItem therefore always holds the box's latest state.
 */
package app.themefilter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.listitem.ItemViewHolder;
import app.model2.Item;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * A check row for one flag filter; the checkbox sets the flag of its ThemeItem.
 */
final class ThemeViewHolder extends ItemViewHolder implements CompoundButton.OnCheckedChangeListener {

    /**
     * Null while binding, so the listener ignores the change event that setChecked fires.
     */
    ThemeItem item;
    final TextView titleView;
    final CheckBox checkBox;

    public ThemeViewHolder(View itemView) {
        super(itemView, 3);
        titleView = ViewFinders.findTextView(itemView, R.id.list_item_theme_check_text);
        checkBox = ViewFinders.findCheckBoxWithListener(itemView, R.id.list_item_theme_check_box, this);
    }

    @Override
    public void bind(Item entity) {
        // Cleared first because setChecked below fires onCheckedChanged. On a recycled view, that
        // event would otherwise write the new row's state into the previously bound item.
        item = null;
        ThemeItem theme = (ThemeItem) entity;
        titleView.setText(theme.getSubtitle());
        checkBox.setChecked(theme.isChecked2());
        // Set only after the box shows this item's state.
        item = theme;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (item != null) {
            item.setChecked(isChecked);
        }
    }

    @Override
    protected void reloadImage(Item entity) {
    }
}
