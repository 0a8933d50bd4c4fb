/*
 * Lists the topics under the topic id taken from the URI's "rootId" parameter. They are sorted by
 * the favourite sort configured for Topic. Each row opens a map URI built from the topic's key and
 * title.
 */
package app.search2;

import android.net.Uri;

import app.api.ExhibitorSync;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.topics.RootTopicQuery;
import app.topics.Topic;
import app.util.UriUtils;
import sections.SectionBuilderBase;

class RootNodeLoader extends FavoriteListScreen {

  public RootNodeLoader(Uri aDataUri, NavigationHost aImgLoader) {
    super(aDataUri, aImgLoader, ExhibitorSync.getInstance().getFavoriteSort(Topic.class));
  }

  @Override
  protected SectionBuilderBase createLoader(FilterSet aFilterSet, SortOrder aMode, String filterOfNullToIgnore) throws Exception {
    // A missing "rootId" parameter passes null to the query.
    RootTopicQuery provider = new RootTopicQuery(uri.getQueryParameter("rootId"));
    
    SectionBuilderBase sections = createLoader(provider, 
        ExhibitorSync.getInstance().getFavoriteSort(Topic.class), SectionBuilderBase.UNSET_LIMIT, null, null);
    
    return sections;
  }

  @Override
  public Uri getRowUri(Item aItem) {
    // Every row is cast to Topic, so the provider must yield only topics.
    Topic topic = (Topic) aItem;
    return UriUtils.openMapUri(topic.getKey(), topic.getTitleText());
  }

  @Override
  public Class getItemClass() {
    return Topic.class;
  }
}
