/*
 * Item carrying an Integer bit set of flags. Bit 256 makes it not editable, bit 4096 makes
 * isNotLocked false and bit 2048 makes isNotHidden false. save hands the item's key, class and
 * title to the sync singleton, which returns the new state, and then reports the change to
 * analytics.
 */
package app.model2;

import app.api.ExhibitorSync;
import app.settings.AppLogger;
import app.util.AnalyticsTracker;

public abstract class FlaggedItem extends BaseItem {

    protected Integer flags = 0;
    protected Integer extraFlags;

    protected FlaggedItem() {
    }

    public FlaggedItem(FlaggedItem e) {
        super(e);
        this.extraFlags = e.extraFlags;
        this.flags = e.flags;
    }


    public Integer save() {
        ExhibitorSync es = ExhibitorSync.getInstance();
        // The returned state comes from the sync side; flags are not changed by saving.
        Integer state = es.setStateAndNotify(getFavouriteKey(), getItemClass(), getDisplayTitle());
        try {
            AnalyticsTracker.getInstance().trackFavoriteChange(this, state);
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return state;
    }

    public void addFlag(int flag) {
        // A copy shares the boxed Integer with its source, but each change assigns a new value, so
        // the two copies' flags change independently.
        this.flags |= flag;
    }

    public boolean isEditable() {
        return !hasFlag(256);
    }

    public Class getItemClass() {
        return this.getClass();
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public String getFavouriteKey() {
        return getKey();
    }

    public int getIndex() {
        // The index is the state the sync singleton holds for this item, not something derived
        // from flags.
        return ExhibitorSync.getInstance().getItemState(this);
    }

    public boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public boolean isNotLocked() {
        return !hasFlag(4096);
    }

    public boolean isNotHidden() {
        return !hasFlag(2048);
    }

    public void removeFlag(int flag) {
        this.flags = this.flags & ~flag;
    }
}
