/*
 * Supplies the wizard list's single row type: every WizardItem is type 0, with the wizard row
 * layout and WizardItemViewHolder, and anything else maps to -1 for type, layout and tag id.
 * Holders are cached on the row view under a type-specific tag, so recycled views reuse them.
 */
package app.wizard;

import android.view.View;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.listitem.GuideListAdapter;
import app.listitem.ItemViewHolder;
import app.model2.Item;

public class WizardViewFactory extends GuideListAdapter {
    @Override
    protected ItemViewHolder createViewHolder(int viewType, View view) {
        ItemViewHolder itemViewHolder = null;
        int tagId = getTagId(viewType);
        Object tagObj = view.getTag(tagId);

        switch (viewType) {
            case 0:
                // A recycled view without a matching holder gets a new one, which is stored on the
                // view for its next reuse.
                if (tagObj == null || !(tagObj instanceof WizardItemViewHolder)) {
                    // no tag or wrong tag is found
                    itemViewHolder = new WizardItemViewHolder(view);
                    view.setTag(tagId, itemViewHolder);
                } else {
                    itemViewHolder = (WizardItemViewHolder) tagObj;
                }
                break;
        }
        // Null for any view type other than 0.
        return itemViewHolder;
    }

    @Override
    public int getLayoutRes(int viewType) {
        switch (viewType) {
            case 0:
                return R.layout.list_item_mm_wizard;
            default:
                return -1;
        }
    }

    @Override
    public int getItemType(Item item) {
        if (item instanceof WizardItem) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemTypeCount() {
        return 1;
    }

    @Override
    public boolean isSeparator(int type) {
        return false;
    }

    @Override
    public int getTagId(int viewType) {
        switch (viewType) {
            case 0:
                return R.id.list_item_wizard_tag_id;
            default:
                return -1;
        }
    }
}
