/*
 * Binds a Stand2 item to a simple name row that shows only the title. The icon and the info
 * container are hidden on every bind, so a recycled row never keeps them.
 */
package app.listitem;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Stand2;
import app.model2.Item;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class NameItemHolder extends ModeViewHolder {
    private final ImageView iconView;
    private final TextView nameText;
    private final TextView infoText;
    private final LinearLayout infoContainer;
    private final View itemView4;

    NameItemHolder(final View itemView) {
        super(itemView, 18);
        iconView = itemView.findViewById(R.id.list_item_icon);
        nameText = itemView.findViewById(R.id.list_item_name);
        infoText = itemView.findViewById(R.id.list_item_name_info);
        infoContainer = itemView.findViewById(R.id.list_item_name_info_container);
        itemView4 = itemView;
    }

    @Override
    public void bind(final Item item) {
        Stand2 stand = (Stand2) item;

        iconView.setVisibility(View.GONE);
        nameText.setText(stand.getTitle());
        infoContainer.setVisibility(View.GONE);
    }

    /**
     * Empty because bind never loads an image for this row.
     */
    @Override
    protected void reloadImage(Item item) {

    }
}
