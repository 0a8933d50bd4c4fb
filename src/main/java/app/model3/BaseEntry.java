/*
 * Base for catalog entries whose ranking state lives in the ExhibitorSync singleton. It is looked
 * up by catalog key plus entity class. fetchCount writes that state and reports the change to
 * analytics, and getRank reads it back. Both go through getCatalogKey, so a subclass that
 * overrides it changes which state both methods share.
 */
package app.model3;

import app.api.ExhibitorSync;
import app.favourites.EntityType;
import app.settings.AppLogger;
import app.util.AnalyticsTracker;

public abstract class BaseEntry extends BaseItem implements Exhibitable {

	protected String extra;
	protected String extraText;
	protected int level;

    public Integer fetchCount() {
        // Whatever setStateAndNotify returns is passed to analytics and then returned unchanged.
        Integer count = ExhibitorSync.getInstance().setStateAndNotify(getCatalogKey(), getType().getEntityClass(), getTitle());

        try {
            AnalyticsTracker.getInstance().trackFavoriteChange(this, count);
        } catch (Exception ex) {
            AppLogger.error(ex);
        }

        return count;
    }

    @Override
    public String getCatalogKey() {
        return this.key;
    }

    @Override
    public abstract EntityType getType();

    @Override
    public int getRank() {
        return ExhibitorSync.getInstance().getState(getCatalogKey(), getType().getEntityClass());
    }
}
