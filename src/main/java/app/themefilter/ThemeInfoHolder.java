/*
 * Shows a FilterEntry as a row with its title and a summary of the current selection. When the
 * summary is non-empty, the arrow becomes a reset button whose click clears the entry through
 * reset and rebinds the row. Otherwise it shows a plain arrow and takes no clicks.
 */
package app.themefilter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.listitem.ItemViewHolder;
import app.model2.Item;
import de.teldatix.android.eyeguidecf.bauma16.R;

final class ThemeInfoHolder extends ItemViewHolder implements View.OnClickListener {

    FilterEntry entry;
    final TextView titleView;
    final TextView infoView;
    final ImageView arrowView;

    public ThemeInfoHolder(View itemView) {
        super(itemView, 0);

        titleView = ViewFinders.findTextView(itemView, R.id.list_item_theme_ifno_text);
        infoView = ViewFinders.findTextView(itemView, R.id.list_item_theme_info_info_text);
        arrowView = ViewFinders.findImageView(itemView, R.id.list_item_theme_ifno_arrow_icon);
        entry = null;
    }

    @Override
    public void bind(Item entity) {

        FilterEntry entry = this.entry = (FilterEntry) entity;
        titleView.setText(entry.getTitle());

        // getSummary loads topic titles when the entry has loaded children with a selection.
        String summary = entry.getSummary();
        if (!TextUtils.isEmpty(summary)) {
            infoView.setText(summary);
            infoView.setVisibility(View.VISIBLE);

            arrowView.setOnClickListener(this);
            arrowView.setClickable(true);
            arrowView.setImageResource(R.drawable.reset);
        } else {
            infoView.setVisibility(View.GONE);
            infoView.setText("");

            arrowView.setImageResource(R.drawable.arrow_right);
            arrowView.setOnClickListener(null);
            arrowView.setClickable(false);
        }
    }

    /**
     * Rebinds the current entry to pick up selection changes made elsewhere; does nothing before
     * the first bind.
     */
    public void refresh() {
        if (entry != null) {
            bind(entry);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(arrowView)) {
            if (entry != null) {
                // After reset the summary is empty, so the rebind turns the reset button back into
                // a plain arrow.
                entry.reset();
                bind(entry);
            }
        }
    }

    @Override
    protected void reloadImage(Item entity) {

    }
}
