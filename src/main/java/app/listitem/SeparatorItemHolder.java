/*
 * Binds a separator row with up to two labels, taken from a SimpleItem's source and value. Any
 * other item type, or a null field, hides the matching label. Each bind also turns the row's
 * clickability off and clears its click listener.
 */
package app.listitem;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.Item;
import app.model2.SimpleItem;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class SeparatorItemHolder extends ItemViewHolder {
    final TextView nowSeparatorText;
    final TextView nextSeparatorText;
    final RelativeLayout nowSeparatorWrapper;

    public SeparatorItemHolder(View view) {
        super(view, 16);
        nowSeparatorText = view.findViewById(R.id.list_item_now_separator_text);
        nextSeparatorText = view.findViewById(R.id.list_item_next_separator_text);
        nowSeparatorWrapper = view.findViewById(R.id.list_item_now_separator_wrapper);
    }

    @Override
    public void bind(Item item) {
        String nowDay = null, nextDay = null;
        // Non-SimpleItem items leave both strings null, so both labels end up hidden.
        if (item instanceof SimpleItem) {
            SimpleItem simpleItem = (SimpleItem) item;
            nowDay = simpleItem.getSource();
            nextDay = simpleItem.getValue();
        }
        if (nowDay != null) {
            nowSeparatorText.setText(nowDay);
            nowSeparatorText.setVisibility(View.VISIBLE);
        } else {
            nowSeparatorText.setVisibility(View.GONE);
        }
        if (nextDay != null) {
            nextSeparatorText.setText(nextDay);
            nextSeparatorText.setVisibility(View.VISIBLE);
        } else {
            nextSeparatorText.setVisibility(View.GONE);
        }

        if (itemView != null) {
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
        }
    }


    @Override
    protected void reloadImage(Item item) {

    }
}
