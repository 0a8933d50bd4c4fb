/*
 * Binds a section header row: the constructor finds the separator text view, and bind shows the
 * item's title in it. There is no image to reload.
 */
package app.listitem;

import android.view.View;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.model2.Item;
import app.model2.TextItem;

import de.teldatix.android.eyeguidecf.bauma16.R;

public class SeparatorViewHolder extends ItemViewHolder
{
    protected final TextView separatorText;

    public SeparatorViewHolder(View view)
    {
        super(view, 1);

        separatorText = ViewFinders.findTextView(view, R.id.list_item_category_separator_text);
    }

    @Override
    protected void reloadImage(Item item)
    {
        // unused
    }

    @Override
    public void bind(Item item)
    {
        // The item must be a TextItem, otherwise the cast throws ClassCastException.
        separatorText.setText(((TextItem) item).getTitle());
    }
}
