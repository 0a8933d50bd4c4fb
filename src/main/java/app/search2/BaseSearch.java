/*
 * Base for result lists whose search start reports the list's item class to the analytics tracker.
 * Each subclass supplies that class through getItemClass.
 */
package app.search2;

import android.net.Uri;

import app.ordering.SortOrder;
import app.util.AnalyticsTracker;

abstract class BaseSearch extends AbstractResultList {
    protected BaseSearch(Uri uri, NavigationHost owner) {
        super(uri, owner);
    }

    public BaseSearch(Uri uri, NavigationHost owner, SortOrder defaultSort) {
        super(uri, owner, defaultSort);
    }

    @Override
    public void onSearchStart() {
        Class cls = getItemClass();
        AnalyticsTracker.getInstance().trackList(cls);
    }
}
