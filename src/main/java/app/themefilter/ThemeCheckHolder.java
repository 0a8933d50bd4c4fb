/*
 * Binds a FilterEntry to a list row with a check box, a title and a hit count, and turns check box
 * changes into selection changes on the entry. bind draws the state from the entry, and
 * onCheckedChanged writes it back through applySelection unless a CheckListener vetoes it. The
 * suppressCallback flag keeps the two apart, so a box set during bind or reverted after a veto is
 * not written back as a user change.
 */
package app.themefilter;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.listitem.ItemViewHolder;
import app.model2.Item;
import app.search.FilterSet;
import app.util.FontUtils;
import app.widget.CheckBoxStyle;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.List;

final class ThemeCheckHolder extends ItemViewHolder implements CompoundButton.OnCheckedChangeListener {

    FilterEntry entry;
    final TextView titleView;
    final CheckBox checkBox;
    final TextView countView;
    final ImageView modeIcon;

    private boolean suppressCallback = false;

    private final int largePaddingPx;
    private final int smallPaddingPx;

    private CheckListener listener;

    public ThemeCheckHolder(View itemView) {
        super(itemView, 2);

        titleView = ViewFinders.findTextView(itemView, R.id.list_item_theme_check_text);
        checkBox = ViewFinders.findCheckBoxWithListener(itemView ,R.id.list_item_theme_check_box, this);
        countView = ViewFinders.findTextView(itemView, R.id.list_item_theme_check_count);
        modeIcon = ViewFinders.findImageView(itemView, R.id.static_ui_element_list_item_mode_image);
        entry = null;

        Resources r = itemView.getResources();
        largePaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        smallPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
    }

    @Override
    @SuppressLint("ResourceType")
    public void bind(Item entity) {

        // The entry must be a FilterEntry; the cast throws otherwise.
        FilterEntry entry = this.entry = (FilterEntry) entity;
        titleView.setText(entry.getTitle());

        updateTypeface();

        // The count shows only when the config switch is on (default true) and hitCount is
        // positive, so the -1 and 0 markers leave it blank.
        if (SymeVexCFApp.getInstance().getConfig().getBoolean("filterHitCountEnabled", true)
                && entry.hitCount > 0) {
            countView.setText("" + entry.hitCount);
        } else {
            countView.setText("");
        }

        boolean isSuperFilter = entry.getTheme().hasFlag(512);
        boolean indeterminate = false;
        List<String> siblingKeys = null;
        List<String> mySubKeys = null;
        // For flag 512 entries, the box also shows checked when any descendant key is selected,
        // and the mode icon takes the place of the right padding.
        if (isSuperFilter) {
            mySubKeys = entry.getSelectedKeys();
            if (mySubKeys != null && !mySubKeys.isEmpty()) {
                indeterminate = true;
            }

            if (indeterminate) {
                siblingKeys = FilterSet.collectIds(entry.getTheme());
            }

            modeIcon.setVisibility(View.VISIBLE);
            checkBox.setPadding(0, 0, 0, 0);
        } else {
            modeIcon.setVisibility(View.GONE);
            checkBox.setPadding(0, 0, largePaddingPx, 0);
        }

        suppressCallback = true;
        checkBox.setChecked(entry.selected || indeterminate);
        suppressCallback = false;

        // Since && binds tighter than ||, every entry without flag 512 gets full style. An entry
        // with it needs to be selected, have some sub keys, and have a collectIds list no longer
        // than its sub keys plus one (4 ids against 3 sub keys passes); otherwise the partial
        // style shows.
        if (!entry.getTheme().hasFlag(512) ||
                (!indeterminate || entry.selected) &&
                        mySubKeys != null && siblingKeys != null && siblingKeys.size() <= mySubKeys.size() + 1) {
            CheckBoxStyle.setFullSelection(checkBox, true);
        } else {
            CheckBoxStyle.setFullSelection(checkBox, false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (!suppressCallback) {

            List<String> selectedKeys = null;

            // Checking selects the entry's id list; unchecking passes null, which clears the entry
            // and all its loaded descendants.
            if (isChecked) {
                selectedKeys = FilterSet.collectIds(entry.getTheme());
            }

            // A veto flips the box back with the callback suppressed and leaves the entry
            // untouched.
            if (listener != null && !listener.allowCheck(this, selectedKeys)) {
                suppressCallback = true;
                toggleCheckBox();
                suppressCallback = false;
            } else {
                entry.applySelection(selectedKeys);

                if (isChecked) {
                    CheckBoxStyle.setFullSelection(checkBox, true);
                }

                updateTypeface();
            }
        }
    }

    @Override
    protected void reloadImage(Item entity) {

    }

    public void setListener(CheckListener listener) {
        this.listener = listener;
    }

    /**
     * Bold marks an entry whose own key is selected; selected descendants alone don't make it
     * bold.
     */
    private void updateTypeface() {
        titleView.setTypeface(entry.selected ? FontUtils.getBoldTypeface() : FontUtils.getRegularTypeface());
    }

    public void toggleCheckBox() {
        checkBox.setChecked(!checkBox.isChecked());
    }

    interface CheckListener {
        boolean allowCheck(ThemeCheckHolder holder, List<String> selectedKeys);
    }
}
