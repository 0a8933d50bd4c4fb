/*
 * Runs the person row binding first, then shows either the unread badge or the mode image
 * depending on the person's unread count. It also reports a transparent highlight colour.
 */
package app.listitem;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.model2.Item;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * extended replacement for {@link PersonItemHolder}, shows the "unread" badge if there
 * are unread messages
 *
 */
public class MatchmakingUnreadViewHolder extends PersonItemHolder {
    protected final TextView unreadBadge;
    protected final ImageView modeImage2;

    public MatchmakingUnreadViewHolder(View view) {
        super(view, 14);
        unreadBadge = ViewFinders.findTextView(view, R.id.list_item_unread_badge);
        modeImage2 = ViewFinders.findImageView(view, R.id.static_ui_element_list_item_mode_image);
    }

    @Override
    public void bind(Item item) {
        // The parent binds first, so the visibility set below overrides whatever it did to the
        // mode image.
        super.bind(item);
        int unread = person.unreadMessages;
        // Badge and mode image are exclusive. For example, 3 unread shows "3" and hides the mode
        // image, while 0 or a negative count hides the badge and shows the mode image.
        if (unread > 0) {
            unreadBadge.setText(Integer.toString(unread));
            unreadBadge.setVisibility(View.VISIBLE);
            modeImage2.setVisibility(View.GONE);
        } else {
            unreadBadge.setVisibility(View.GONE);
            modeImage2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getHighlightColor() {
        return Color.TRANSPARENT;
    }
}
