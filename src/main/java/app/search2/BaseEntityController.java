/*
 * Base for lists bound to a topic. It keeps the topic, an optional id list and the searchAllThemes
 * flag for subclasses, and answers three BaseSearch getters from the topic, each returning null
 * when no topic is set.
 */
package app.search2;

import android.net.Uri;

import app.ordering.SortOrder;
import app.settings.AppSettings;
import app.topics.Topic;

/**
 * A list bound to one topic (or to a list of topic ids). The topic's splash and banner are the
 * list's, and searchAllThemes, set by the subclasses from the loaded sections, widens a keyword
 * search to every topic below the topic's root.
 */
public abstract class BaseEntityController extends BaseSearch {

    protected final Topic topic;
    protected final String[] ids;
    /**
     * It starts false, so the first load, before any section has reported, stays within the topic;
     * subclasses such as SearchListController2 set it afterwards.
     */
    protected boolean searchAllThemes = false;

    protected BaseEntityController(Topic topic, String[] ids, Uri uri, NavigationHost host, SortOrder defaultSort) {
        super(uri, host, defaultSort);
        this.topic = topic;
        this.ids = ids;
    }

    protected BaseEntityController(Topic topic, Uri uri, NavigationHost host) {
        // Short form, with no id list and the app-wide default sort order.
        this(topic, null, uri, host, AppSettings.defaultSortOrder);
    }

    public Topic getTopic() {
        return topic;
    }

    /** the topic's splash screen id */
    @Override
    public String getSearchQuery() {
        return topic != null ? topic.getSplashId() : null;
    }

    /** the topic's banner id */
    @Override
    public String getEmptyText() {
        return topic != null ? topic.getBannerId() : null;
    }

    /** where the topic's banner leads */
    @Override
    public String getCurrentTag() {
        return topic != null ? topic.getBannerUrl() : null;
    }
}
